package obvitia.br.infoluckmobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import obvitia.br.infoluckmobile.R;
import obvitia.br.infoluckmobile.model.DatabaseHelper;
import obvitia.br.infoluckmobile.model.bean.Item;
import obvitia.br.infoluckmobile.model.bean.Remark;
import obvitia.br.infoluckmobile.vo.ItemVO;
import obvitia.br.infoluckmobile.vo.RemarkVO;
import java.util.ArrayList;
import java.util.List;

public class AddItemActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener, DialogInterface.OnDismissListener{

	// Data base handler
	private DatabaseHelper db;
	// Text shown while no item is selected
	private TextView tvNothingItem;
	// Define the list of selected items on layout
	private List<ItemVO> selectedItemsList;
	// Items list adapter
	private ItemListAdapter<String> itemListAdpter;
	// Composition option boolean
	private boolean isComposition = false;
	// Fractional quantity radio button list sizes
	private String productSizes;

    /**
     * Opens a dialog that splits one product into two, three or four parts of one size. Each part
     * is given by its own code. On Ok, every part goes into the order as a separate item with the
     * fractional quantity and a shared group id.
     */
    private void openFractionalQuantity() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.fractional_quantity_layout);
		dialog.setCancelable(true);
		dialog.setTitle("Fracionar produtos");

		// Set the size of the dialog windows to expansive
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();
		// The dialog's current attributes are copied first, so only width and height change. The
		// window then fills the screen width instead of wrapping its content.
		lp.copyFrom( window.getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes( lp);
		dialog.show();

		// Set the dialog items
		final RadioButton rbHalf = (RadioButton)dialog.findViewById(R.id.rbHalf);
		final RadioButton rbOneThird = (RadioButton)dialog.findViewById(R.id.rbOneThird);
		final RadioButton rbQuarter = (RadioButton)dialog.findViewById(R.id.rbQuarter);

		final LinearLayout llPart3 = (LinearLayout)dialog.findViewById(R.id.llPart3);
		final LinearLayout llPart4 = (LinearLayout)dialog.findViewById(R.id.llPart4);

		final EditText etPart1 = (EditText)dialog.findViewById(R.id.etPart1);
		final EditText etPart2 = (EditText)dialog.findViewById(R.id.etPart2);
		final EditText etPart3 = (EditText)dialog.findViewById(R.id.etPart3);
		final EditText etPart4 = (EditText)dialog.findViewById(R.id.etPart4);

		final RadioButton rbP = (RadioButton)dialog.findViewById(R.id.rbP);
		final RadioButton rbM = (RadioButton)dialog.findViewById(R.id.rbM);
		final RadioButton rbG = (RadioButton)dialog.findViewById(R.id.rbG);

		// The pipe is escaped because split takes a regex. productSizes must hold at least three
		// pipe-separated parts (small, medium, big), or the indexing below throws.
		final String[] sizes = productSizes.split("\\|");
		final String small = sizes[0];
		final String medium = sizes[1];
		final String big = sizes[2];

		rbP.setText(small);
		rbM.setText(medium);
		rbG.setText(big);

		final TextView tvP1Description = (TextView)dialog.findViewById(R.id.tvP1Description);
		final TextView tvP2Description = (TextView)dialog.findViewById(R.id.tvP2Description);
		final TextView tvP3Description = (TextView)dialog.findViewById(R.id.tvP3Description);
		final TextView tvP4Description = (TextView)dialog.findViewById(R.id.tvP4Description);

		Button btBack = (Button)dialog.findViewById(R.id.btBack);
		Button btOk = (Button)dialog.findViewById(R.id.btOk);

		//Move cursor to next text field on enter key press
		etPart2.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean out = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					etPart2.clearFocus();
					etPart3.requestFocus();
					out = true;
				}
				return out;
			}
		});
		
		etPart3.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean out = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					etPart3.clearFocus();
					etPart4.requestFocus();
					out = true;
				}
				return out;
			}
		});
		
		etPart4.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean out = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					etPart4.clearFocus();
					out = true;
				}
				return out;
			}
		});

		//Half options
		rbHalf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The fraction buttons are made exclusive by hand. Each one unchecks the other two
				// when it is checked.
				if(isChecked){
					//Clear the another radio buttons
					rbOneThird.setChecked(false);
					rbQuarter.setChecked(false);
					//Open only part 1 and 2, close 3 and 4
					llPart3.setVisibility(View.GONE);
					llPart4.setVisibility(View.GONE);
					//Hide the code description
					tvP3Description.setVisibility(View.GONE);
					tvP4Description.setVisibility(View.GONE);
				}
				// These rebindings run on uncheck as well as on check. A checked button first
				// unchecks the others, and their listeners rebind too. This button's rebinding
				// comes last, so its bindings are the ones left in place.
				etPart2.setOnKeyListener(new View.OnKeyListener() {

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean out = false;
						if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
							etPart2.clearFocus();
							etPart3.requestFocus();
							out = true;
						}
						return out;
					}
				});
				etPart3.setOnKeyListener(new View.OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean out = false;
						if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
							etPart3.clearFocus();
							etPart4.requestFocus();
							out = true;
						}
						return out;
					}
				});
				etPart4.setOnKeyListener(new View.OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean out = false;
						if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
							etPart4.clearFocus();
							out = true;
						}
						return out;
					}
				});
			}
		});

		//One third options
		rbOneThird.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					//Clear the another radio buttons
					rbHalf.setChecked(false);
					rbQuarter.setChecked(false);
					//Open only part 1, 2 and 3; close 4
					llPart3.setVisibility(View.VISIBLE);
					llPart4.setVisibility(View.GONE);
					//Show the code description
					tvP3Description.setVisibility(View.VISIBLE);
					tvP4Description.setVisibility(View.GONE);
				}
				etPart2.setOnKeyListener(new View.OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean out = false;
						if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
							etPart2.clearFocus();
							etPart3.requestFocus();
							out = true;
						}
						return out;
					}
				});
				etPart3.setOnKeyListener(new View.OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean out = false;
						if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
							etPart3.clearFocus();
							etPart4.requestFocus();
							out = true;
						}
						return out;
					}
				});
				etPart4.setOnKeyListener(new View.OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean out = false;
						if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
							etPart4.clearFocus();
							out = true;
						}
						return out;
					}
				});
			}
		});

		//Quarter options
		rbQuarter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					//Clear the another radio buttons
					rbHalf.setChecked(false);
					rbOneThird.setChecked(false);
					//Open parts 1, 2, 3 and 4
					llPart3.setVisibility(View.VISIBLE);
					llPart4.setVisibility(View.VISIBLE);
					//Show the code description
					tvP3Description.setVisibility(View.VISIBLE);
					tvP4Description.setVisibility(View.VISIBLE);
				}
				// With quarter chosen, Enter in parts 2 and 3 only clears focus and does not move
				// to the next part.
				etPart2.setOnKeyListener(new View.OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean out = false;
						if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
							etPart2.clearFocus();
							out = true;
						}
						return out;
					}
				});
				etPart3.setOnKeyListener(new View.OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean out = false;
						if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
							etPart3.clearFocus();
							out = true;
						}
						return out;
					}
				});
				etPart4.setOnKeyListener(new View.OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean out = false;
						if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
							etPart4.clearFocus();
							out = true;
						}
						return out;
					}
				});
			}
		});

		//Sizes radio buttons options
		rbP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Every code is looked up with the size text appended. Changing size makes the
				// typed codes and descriptions stale, so all of them are cleared.
				if(isChecked){
					//Clear the another radio buttons
					rbM.setChecked(false);
					rbG.setChecked(false);
					//Reset all fields
					etPart1.setText("");
					etPart2.setText("");
					etPart3.setText("");
					etPart4.setText("");
					//Reset the description fields
					tvP1Description.setText("");
					tvP2Description.setText("");
					tvP3Description.setText("");
					tvP4Description.setText("");
					//Move cursor to first field in dialog
					etPart1.requestFocus();
					//Toggles the soft keyboard
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					// This toggles the soft keyboard, so a keyboard already showing may be hidden.
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		});

		rbM.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					//Clear the another radio buttons
					rbP.setChecked(false);
					rbG.setChecked(false);
					//Reset all fields
					etPart1.setText("");
					etPart2.setText("");
					etPart3.setText("");
					etPart4.setText("");
					//Reset the description fields
					tvP1Description.setText("");
					tvP2Description.setText("");
					tvP3Description.setText("");
					tvP4Description.setText("");
					//Move cursor to first field in dialog
					etPart1.requestFocus();
					//Toggles the soft keyboard
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		});

		rbG.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					//Clear the another radio buttons
					rbP.setChecked(false);
					rbM.setChecked(false);
					//Reset all fields
					etPart1.setText("");
					etPart2.setText("");
					etPart3.setText("");
					etPart4.setText("");
					//Reset the description fields
					tvP1Description.setText("");
					tvP2Description.setText("");
					tvP3Description.setText("");
					tvP4Description.setText("");
					//Move cursor to first field in dialog
					etPart1.requestFocus();
					//Toggles the soft keyboard
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		});

		//Back button
		btBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancelling this dialog discards any typed parts. The code dialog is then opened
				// in its place.
				dialog.cancel();
				openCodeDialog();
			}
		});
		
		//Search and show the descriptions
		etPart1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The lookup runs only when the field loses focus. An empty field leaves its
				// previous description as it was.
				if(!hasFocus){
					String size;
					// If neither small nor medium is checked, the big suffix is used.
					if(rbP.isChecked())
						size = small;
					else
						if(rbM.isChecked())
							size = medium;
						else
							size = big;
					if(etPart1.getText().toString().length() > 0){
						// The item code is the typed text followed by the chosen size's text.
						String codeItem = etPart1.getText().toString() + size;
						Item item = db.findItemFromACode(codeItem);
						if(item != null){
							// A combo or composition only shows a red warning here. Ok does not
							// check for it.
							if(item.isComposition()){
								tvP1Description.setTextColor(Color.RED);
								tvP1Description.setText("Combo ou composição!");
							} else {
								tvP1Description.setTextColor(Color.BLACK);
								tvP1Description.setText(item.getShortDescription());
							}
						}
						else{
							tvP1Description.setTextColor(Color.RED);
							tvP1Description.setText("Código não encontrado!");
						}
					}
				}
			}
		});
		etPart2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					String size;
					if(rbP.isChecked())
						size = small;
					else
						if(rbM.isChecked())
							size = medium;
						else
							size = big;
					if(etPart2.getText().toString().length() > 0){
						String codeItem = etPart2.getText().toString() + size;
						Item item = db.findItemFromACode(codeItem);
						if(item != null){
							if(item.isComposition()){
								tvP2Description.setTextColor(Color.RED);
								tvP2Description.setText("Combo ou composição!");
							} else {
								tvP2Description.setTextColor(Color.BLACK);
								tvP2Description.setText(item.getShortDescription());
							}
						}
						else{
							tvP2Description.setTextColor(Color.RED);
							tvP2Description.setText("Código não encontrado!");
						}
					}
				}
			}
		});
		etPart3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					String size;
					if(rbP.isChecked())
						size = small;
					else
						if(rbM.isChecked())
							size = medium;
						else
							size = big;
					if(etPart3.getText().toString().length() > 0){
						String codeItem = etPart3.getText().toString() + size;
						Item item = db.findItemFromACode(codeItem);
						if(item != null){
							if(item.isComposition()){
								tvP3Description.setTextColor(Color.RED);
								tvP3Description.setText("Combo ou composição!");
							} else {
								tvP3Description.setTextColor(Color.BLACK);
								tvP3Description.setText(item.getShortDescription());
							}
						}
						else{
							tvP3Description.setTextColor(Color.RED);
							tvP3Description.setText("Código não encontrado!");
						}
					}
				}
			}
		});
		etPart4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					String size;
					if(rbP.isChecked())
						size = small;
					else
						if(rbM.isChecked())
							size = medium;
						else
							size = big;
					if(etPart4.getText().toString().length() > 0){
						String codeItem = etPart4.getText().toString() + size;
						Item item = db.findItemFromACode(codeItem);
						if(item != null){
							if(item.isComposition()){
								tvP4Description.setTextColor(Color.RED);
								tvP4Description.setText("Combo ou composiçao!");
							} else {
								tvP4Description.setTextColor(Color.BLACK);
								tvP4Description.setText(item.getShortDescription());
							}
						}
						else{
							tvP4Description.setTextColor(Color.RED);
							tvP4Description.setText("Código não encontrado!");
						}
					}
				}
			}
		});

		//Ok button
		btOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//Define a fractional group ID for the added products
				long fractionalGroupId = System.currentTimeMillis();
				//Define the size suffix of the item codes
				String size;
				//Defines the fractional rate code string to add in description
				String fraction;
				//Defines the fractional quantity to add
				double qty;
				//Defines the list of fractioned elements
				List<Item> items = new ArrayList<Item>();
				//Defines the size suffix in parts
				if(rbP.isChecked()) size = small;
				else
					if(rbM.isChecked()) size = medium;
					else size = big;
				//Check the parts form validation
				String codeItem;
				Item item;
				//PART 1
				if(etPart1.getText().length() > 0){
					codeItem = etPart1.getText().toString() + size;
					item = db.findItemFromACode(codeItem);
					// An unknown code clears that part and returns. Nothing is added and the
					// dialog stays open.
					if(item == null){
						Toast.makeText(getApplicationContext(),"Código da parte 1 não encontrado. Por favor, digite outro código.", Toast.LENGTH_SHORT).show();
						etPart1.setText(new String());
						etPart1.requestFocus();
						return;
					} else{
						items.add(item);
					}
				}
				else{
					Toast.makeText(getApplicationContext(),"Por favor, digite os códigos corretamente.", Toast.LENGTH_SHORT).show();
					etPart1.requestFocus();
				}
				//PART 2
				if(etPart2.getText().length() > 0){
					codeItem = etPart2.getText().toString() + size;
					item = db.findItemFromACode(codeItem);
					if(item == null){
						Toast.makeText(getApplicationContext(),"Código da parte 2 não encontrado. Por favor, digite outro código.", Toast.LENGTH_SHORT).show();
						etPart2.setText(new String());
						etPart2.requestFocus();
						return;
					}
					else{
						items.add(item);
						//If one third is selected, requires the part 3
						if(rbOneThird.isChecked() || rbQuarter.isChecked()){
							//PART 3
							if(etPart3.getText().length() > 0){
								codeItem = etPart3.getText().toString() + size;
								item = db.findItemFromACode(codeItem);
								if(item == null){
									Toast.makeText(getApplicationContext(),"Código da parte 3 não encontrado. Por favor, digite outro código.", Toast.LENGTH_SHORT).show();
									etPart3.setText(new String());
									etPart3.requestFocus();
									return;
								} else{
									items.add(item);
									//Check if parts are distinct (repeated codes are accepted)
									if(codeItem.equals(etPart1.getText().toString() + size) || codeItem.equals(etPart2.getText().toString() + size)){
									}
								}
							}
							else{
								Toast.makeText(getApplicationContext(),"Por favor, digite os códigos corretamente.", Toast.LENGTH_SHORT).show();
								etPart3.requestFocus();
								return;
							}
						}
						//If quarter is selected, requires the part 4
						if(rbQuarter.isChecked()){
							//PART 4
							if(etPart4.getText().length() > 0){
								codeItem = etPart4.getText().toString() + size;
								item = db.findItemFromACode(codeItem);
								if(item == null){
									Toast.makeText(getApplicationContext(),"Código da parte 4 não encontrado. Por favor, digite outro código.", Toast.LENGTH_SHORT).show();
									etPart4.setText(new String());
									etPart4.requestFocus();
									return;
								} else{
									items.add(item);
									//Check if parts are distinct (repeated codes are accepted)
									if(codeItem.equals(etPart1.getText().toString() + size) || codeItem.equals(etPart2.getText().toString() + size) || codeItem.equals(etPart3.getText().toString() + size)){
									}
								}
							}
							else{
								Toast.makeText(getApplicationContext(),"Por favor, digite os códigos corretamente.", Toast.LENGTH_SHORT).show();
								etPart4.requestFocus();
								return;
							}
							dialog.cancel();
						}
						
					}
				}
				else{
					Toast.makeText(getApplicationContext(),"Por favor, digite os códigos corretamente.", Toast.LENGTH_SHORT).show();
					etPart2.requestFocus();
					return;
				}
				//Defines the data of fractional elements
				if(rbHalf.isChecked()){
					qty = (double)0.5;
					fraction = "1/2";
				}
				else{
					if(rbOneThird.isChecked()){
						qty = (double)0.333;
						fraction = "1/3";
					}
					else{
						qty = (double)0.25;
						fraction = "1/4";
					}
				}
				//Update the item descriptions, add the items to the selected order list view
				for(Item selectedItem : items){
					//Update the item description
					selectedItem.setShortDescription(selectedItem.getShortDescription() + " - " + fraction);
					//Set the value of added item
					ItemVO itemVO = new ItemVO();
					//Set remarks objects
					List<RemarkVO> remarkListVO = itemVO.getRemarkList();
					// Remarks are loaded from the database by the item's code. Their list, remark
					// description and remark price are then passed to the new ItemVO.
					if(remarkListVO.size() == 0){
						List<Remark> remarksList = db.findRemarksFromAItemCode(selectedItem.getCode());
						for(Remark remark: remarksList)
							remarkListVO.add(new RemarkVO(remark.getCode(), remark.getShortDescription(), remark.getFullDescription(), remark.isIncluded(), remark.getPrice(), remark.isDefault()));
					}
					// Each part is added as its own order line, in part order 1 to 4, carrying qty
					// and fractionalGroupId.
					ItemVO newSelectedItemVO = new ItemVO(selectedItem.getCode(), selectedItem.getShortDescription(), selectedItem.getFullDescription(), selectedItem.getPrice(), itemVO.getRemarkList(), itemVO.getRemarkDescription(), selectedItem.getIconCode(), qty, selectedItem.getCodeFind(), itemVO.getRemarkPrice(), fractionalGroupId, selectedItem.getProductQuestionList(),false,false,"");
					selectedItemsList.add(newSelectedItemVO);
				}
				// The list must not be shown as empty, and the adapter has to be told of the added
				// items before the list redraws.
				dialog.cancel();
				//The preview list view is not empty
				tvNothingItem.setVisibility(View.INVISIBLE);
				//Refresh the order items list view
				itemListAdpter.notifyDataSetChanged();
			}
		});
	}
}
