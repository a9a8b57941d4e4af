package obvitia.br.infoluckmobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import obvitia.br.infoluckmobile.R;
import obvitia.br.infoluckmobile.model.DatabaseHelper;
import obvitia.br.infoluckmobile.model.bean.Group;
import obvitia.br.infoluckmobile.model.bean.Item;
import obvitia.br.infoluckmobile.model.bean.Remark;
import obvitia.br.infoluckmobile.vo.ItemVO;
import obvitia.br.infoluckmobile.vo.RemarkVO;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds an order from dialogs chained group, letter, item and quantity. Selected items collect in
 * selectedItemsList, shown through itemListAdpter.
 */
public class AddItemActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener, DialogInterface.OnDismissListener {

	private DatabaseHelper db;
	private List<Item> listItemsFilter;
	private TextView tvNothingItem;
    private List<ItemVO> selectedItemsList;
	private ItemAdapter itemAdapter;
	private ItemListAdapter<String> itemListAdpter;
    /**
     * Chooses whether Back from an item dialog reopens the groups list or the groups grid.
     */
    private boolean enableGroupList = true;
	private boolean isComposition = false;
	private boolean isCombo = false;
	String modeDisplay = "";
	String columnGrid = "";

	/**
	 * Shows the items of a group that start with initialLetter as an icon grid. Selecting an item
	 * adds a combo or composition to the order, or opens the quantity dialog.
	 */
	private void openItemsGridLayoutDialog(Group group, final String initialLetter, final boolean hasOnlyOneLetter) {

		final List<Item> completeItemList = db.findItemsFromAGroupCodeAndInitialLetter(group.getCode(), initialLetter, group.getCaster());

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.simple_two_buttons_dialog_grid_layout);
		dialog.setTitle(group.getShortDescription());
		dialog.setCancelable(true);
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard's current state rather than forcing it shown.
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		dialog.show();

		List<String> iconResourceList = new ArrayList<String>();
		List<String> itemNameList = new ArrayList<String>();
		List<Integer> itemIdList = new ArrayList<Integer>();

		for (Item item : completeItemList) {
			// The icon path is built from the group code, so every item in this grid shows the
			// same group icon.
			iconResourceList.add(Environment.getExternalStorageDirectory().getPath() + "/obvitia_mobile/icons/" + String.valueOf(group.getCode()) + ".png");
			itemNameList.add(item.getShortDescription());
			itemIdList.add(Integer.valueOf(item.getCode()));
		}

		GridView grid = (GridView) dialog.findViewById(R.id.gvGrid);
		grid.setAdapter(new ImageAdapter(iconResourceList, itemNameList, itemIdList));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// This grid has no search filter, so positions map straight onto completeItemList.
				Item selectedItem = completeItemList.get(position);
				if(selectedItem.isComposition())
				{
					// Same rule as the list dialog: combos and compositions need an empty order;
					// otherwise a toast is shown and the dialog stays open.
					if(selectedItemsList.isEmpty())
					{
						List<Item> items = db.findItemCompositionsFromCodeItem(selectedItem.getCode());
				         if(items.isEmpty())
				         {
				        	 isCombo = true;
				           List<RemarkVO> finalRemarkListVO = new ArrayList<RemarkVO>();

								for (Remark remark : db.findRemarksFromAItemCode(selectedItem.getCode()))
									finalRemarkListVO.add(new RemarkVO(remark.getCode(), remark.getShortDescription(), remark.getFullDescription(), remark.isIncluded(), remark.getPrice(),remark.isDefault()));

				        	 selectedItemsList.add(new ItemVO(selectedItem.getCode(), selectedItem.getShortDescription(), selectedItem.getFullDescription(), selectedItem.getPrice(), finalRemarkListVO,"",selectedItem.getIconCode(), 1.0,selectedItem.getCodeFind(),0.00,selectedItem.isComposition(),selectedItem.getCompositionQuantity(),selectedItem.isSplitQuantity(),selectedItem.getIsGroupCaster(),selectedItem.getIdGroupCaster(),selectedItem.getProductQuestionList(),false,false, ""));

						        itemListAdpter.notifyDataSetChanged();
				           }
				           
				           else {
				             
				        	   isComposition = true;
				            List<RemarkVO> finalRemarkListVO = new ArrayList<RemarkVO>();
						        
							        for (Remark remark : db.findRemarksFromAItemCode(selectedItem.getCode()))
							         	finalRemarkListVO.add(new RemarkVO(remark.getCode(), remark.getShortDescription(), remark.getFullDescription(), remark.isIncluded(), remark.getPrice(),remark.isDefault()));
							        selectedItemsList.add(new ItemVO(selectedItem.getCode(), selectedItem.getShortDescription(), selectedItem.getFullDescription(),selectedItem.getPrice(), finalRemarkListVO,"",selectedItem.getIconCode(), 1.0,selectedItem.getCodeFind(),0.00,selectedItem.isComposition(),selectedItem.getCompositionQuantity(),selectedItem.isSplitQuantity(),selectedItem.getIsGroupCaster(),selectedItem.getIdGroupCaster(),selectedItem.getProductQuestionList(),false,false, ""));
				        	  
				            for(int i = 0 ;i < items.size() ;i++){
				             
				         	   Item item = items.get(i);
				         	   List<RemarkVO> finalRemarkListVO1 = new ArrayList<RemarkVO>();
									for (Remark remark : db.findRemarksFromAItemCode(item.getCode()))
										finalRemarkListVO1.add(new RemarkVO(remark.getCode(), remark.getShortDescription(), remark.getFullDescription(), remark.isIncluded(), remark.getPrice(),remark.isDefault()));
				                
										tvNothingItem.setVisibility(View.INVISIBLE);	
				            	
				            	   selectedItemsList.add(new ItemVO(item.getCode(), item.getShortDescription(), item.getFullDescription(), 0.00,finalRemarkListVO1,"",item.getIconCode(), item.getQuantity(),item.getCodeFind(),0.00,item.isComposition(),item.getCompositionQuantity(),item.isSplitQuantity(),item.getIsGroupCaster(),item.getIdGroupCaster(),item.getProductQuestionList(),false,false, ""));
				            }
				            	itemListAdpter.notifyDataSetChanged();
				           }
				            dialog.cancel();
				       }
					 else
						{
							Toast.makeText(getApplicationContext(), "Por favor, inicie um novo pedido para adicionar combos ou composições.", Toast.LENGTH_LONG).show();
						}
				}
				else
				{
					 dialog.cancel();
					 openQuantityItemsDialog(false, group, selectedItem, initialLetter, hasOnlyOneLetter, group.getShortDescription());
				}
				
			}
		});

		final Button btBack = (Button) dialog.findViewById(R.id.btGenericLeft);
		btBack.setText(R.string.label_button_back);
		btBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				// With several initial letters, Back returns to the letter picker. With only one
				// letter that step was skipped, so Back goes to the groups list or grid, depending
				// on enableGroupList.
				if (!hasOnlyOneLetter )
					openInitialLetterDialog(group, null);
                 else if(enableGroupList )
           			 openGroupsListLayoutDialog();
                 else
					openGroupsGridLayoutDialog();
				
			}
		});

		Button btCode = (Button) dialog.findViewById(R.id.btGenericRight);
		btCode.setText(R.string.label_button_cancel);
		btCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}
	/**
	 * Same selection flow as the icon grid, but as a text-only grid with a column count from
	 * columnGrid and a search box that filters by short description.
	 */
	private void openItemsListLayoutDialog(Group group,final String initialLetter, final boolean hasOnlyOneLetter) {
        
		final List<Item> completeItemList = db.findItemsFromAGroupCodeAndInitialLetter(group.getCode(), initialLetter, group.getCaster());
		
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.simple_two_buttons_dialog_grid_no_image);
		dialog.setTitle(group.getShortDescription());
		dialog.setCancelable(true);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The dialog window asks for the keyboard to stay hidden, and the toggle call below then
        // flips the current keyboard state.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		dialog.show();
		
		// columnGrid must hold an integer by now. Integer.parseInt throws NumberFormatException on
		// the empty default.
		Integer numColumn = Integer.parseInt(columnGrid);
		GridView grid = (GridView) dialog.findViewById(R.id.gvGrid);
		grid.setNumColumns(numColumn);
		// The match is case-insensitive, so "Dark" and "DARK" also get the grey background.
		if(modeDisplay.equalsIgnoreCase("dark")) {
			grid.setBackgroundColor(Color.GRAY);
		}
		listItemsFilter =completeItemList;
		itemAdapter=new ItemAdapter(completeItemList);	
		grid.setAdapter(itemAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The search box swaps in a new adapter over listItemsFilter, so the clicked
                // position indexes the filtered list, not completeItemList.
                Item selectedItem = listItemsFilter.get(position);
				
				if(selectedItem.isComposition())
				{
					// Combos and compositions can only start an empty order; with anything already
					// selected, a toast is shown and the dialog stays open.
					if(selectedItemsList.isEmpty())
					{
						List<Item> items = db.findItemCompositionsFromCodeItem(selectedItem.getCode());
				         // A composition item with no component rows is treated as a combo: only
				         // the item itself is added, at its own price and quantity 1.0.
				         if(items.isEmpty())
				         {
				        	 isCombo=true;
				           List<RemarkVO> finalRemarkListVO = new ArrayList<RemarkVO>();
						        for (Remark remark : db.findRemarksFromAItemCode(selectedItem.getCode()))
									finalRemarkListVO.add(new RemarkVO(remark.getCode(), remark.getShortDescription(), remark.getFullDescription(), remark.isIncluded(), remark.getPrice(),remark.isDefault()));

				        	 selectedItemsList.add(new ItemVO(selectedItem.getCode(), selectedItem.getShortDescription(), selectedItem.getFullDescription(), selectedItem.getPrice(), finalRemarkListVO,"",selectedItem.getIconCode(), 1.0,selectedItem.getCodeFind(),0.00,selectedItem.isComposition(),selectedItem.getCompositionQuantity(),selectedItem.isSplitQuantity(),selectedItem.getIsGroupCaster(),selectedItem.getIdGroupCaster(),selectedItem.getProductQuestionList(),false,false, ""));

						        itemListAdpter.notifyDataSetChanged();
				           }
				           
				           else{
				        	   // The parent is added first, at its own price, and then each
				        	   // component at price 0.00 with its own quantity. The parent row
				        	   // comes before its components in selectedItemsList.
				        	   isComposition = true;
				            List<RemarkVO> finalRemarkListVO = new ArrayList<RemarkVO>();
						        for (Remark remark : db.findRemarksFromAItemCode(selectedItem.getCode()))
						           	finalRemarkListVO.add(new RemarkVO(remark.getCode(), remark.getShortDescription(), remark.getFullDescription(), remark.isIncluded(), remark.getPrice(),remark.isDefault()));
						        selectedItemsList.add(new ItemVO(selectedItem.getCode(), selectedItem.getShortDescription(), selectedItem.getFullDescription(),selectedItem.getPrice(), finalRemarkListVO,"",selectedItem.getIconCode(), 1.0,selectedItem.getCodeFind(),0.00,selectedItem.isComposition(),selectedItem.getCompositionQuantity(),selectedItem.isSplitQuantity(),selectedItem.getIsGroupCaster(),selectedItem.getIdGroupCaster(),selectedItem.getProductQuestionList(),false,false, ""));
				        	  
				            for(int i = 0 ;i < items.size() ;i++){
				             
				         	   Item item = items.get(i);
				         	   List<RemarkVO> finalRemarkListVO1 = new ArrayList<RemarkVO>();
									for (Remark remark : db.findRemarksFromAItemCode(item.getCode()))
										finalRemarkListVO1.add(new RemarkVO(remark.getCode(), remark.getShortDescription(), remark.getFullDescription(), remark.isIncluded(), remark.getPrice(),remark.isDefault()));
				                
										tvNothingItem.setVisibility(View.INVISIBLE);	
				            	
				            	   selectedItemsList.add(new ItemVO(item.getCode(), item.getShortDescription(), item.getFullDescription(), 0.00,finalRemarkListVO1,"",item.getIconCode(), item.getQuantity(),item.getCodeFind(),0.00,item.isComposition(),item.getCompositionQuantity(),item.isSplitQuantity(),item.getIsGroupCaster(),item.getIdGroupCaster(),item.getProductQuestionList(),false,false, ""));
				            }
				            	itemListAdpter.notifyDataSetChanged();
				           }
				            // Reached only when the item was added. The toast branch leaves the
				            // dialog open so another item can be picked.
				            dialog.cancel();
				       }
					 else
						{
							Toast.makeText(getApplicationContext(), "Por favor, inicie um novo pedido para adicionar combos ou composições.", Toast.LENGTH_LONG).show();
						}
				}
				else
				{
					 // Plain items close this dialog and continue in the quantity dialog. The
					 // group and letter arguments allow the flow to return here.
					 dialog.cancel();
					 openQuantityItemsDialog(false, group, selectedItem, initialLetter, hasOnlyOneLetter, group.getShortDescription());
				}
			   
			}
		});
		
		// Filters the item grid by short description as the user types
		EditText etsearch = (EditText) dialog.findViewById(R.id.etItemSearch);
		etsearch.addTextChangedListener(new TextWatcher() {
		int textlength=0;
			

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			// A fresh list is built on every change, so the adapter from the previous keystroke
			// keeps the list it was given.
			listItemsFilter=new ArrayList<Item>();
			textlength = etsearch.getText().length();
            for (int i =0;i<completeItemList.size();i++)
            {
            	// A description shorter than the typed text cannot contain it, so it is skipped.
            	// The lengths are compared before trimming.
            	if(textlength<=completeItemList.get(i).getShortDescription().length())
            	{          
            		Log.d("ertyyy", ""+completeItemList.get(i).getShortDescription().toLowerCase().trim());
            	if(completeItemList.get(i).getShortDescription().toLowerCase().trim().contains(
            					
            					etsearch.getText().toString().toLowerCase().trim()))
            			{	
            				listItemsFilter.add(completeItemList.get(i));
            			} 
            	}
            	
            		
            }
        // An empty query restores the full list itself rather than a filtered copy.
        if(textlength==0)
        {	
        	listItemsFilter=completeItemList;
        	
        }
			
			// A new adapter is set on every keystroke, because the old one still points at the
			// previous list.
			itemAdapter  =new ItemAdapter(listItemsFilter);
			grid.setAdapter(itemAdapter);
			itemAdapter.notifyDataSetChanged();
		}
		
		@Override
		public void afterTextChanged(Editable s) {

		
		}
    });
		
		final Button btBack = (Button) dialog.findViewById(R.id.btGenericLeft);
		btBack.setText(R.string.label_button_back);
		btBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				// Same Back rule as the grid dialog: the letter picker when there are several
				// letters, otherwise the groups list or grid.
				if (!hasOnlyOneLetter)
					openInitialLetterDialog(group, null);
				 else if(enableGroupList)
	        			 openGroupsListLayoutDialog();
	            else
					openGroupsGridLayoutDialog();
			}
		});
		Button btCode = (Button) dialog.findViewById(R.id.btGenericRight);
		btCode.setText(R.string.label_button_cancel);
		btCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		
	}
    
}
