/*
 * Screen where an officer moves selected cards from one numbered entity to another, with the
 * entity label read from settings. The user types a source number in a numpad dialog, which starts
 * a background fetch of that entity's cards. The user toggles rows, types a destination number and
 * confirms, and a second background request sends the selected card codes. Each worker thread
 * records its outcome in boolean fields and then dismisses its progress dialog on the UI thread.
 * onDismiss reads those flags to rebuild or reset the screen, so each flag must be set before the
 * dismiss.
 */
package obvitia.br.infoluckmobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import obvitia.br.infoluckmobile.R;
import obvitia.br.infoluckmobile.constants.ResponseCodeConstants;
import obvitia.br.infoluckmobile.util.JSONUtil;
import obvitia.br.infoluckmobile.vo.OfficerVO;
import obvitia.br.infoluckmobile.vo.TransferCardVO;
import obvitia.br.infoluckmobile.widget.Numpad;
import obvitia.br.infoluckserver.service.GetAllCardsFromAEntity;
import obvitia.br.infoluckserver.service.TransferCard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own click, row-click and dialog-dismiss listener; the dismiss role is the
 * only path by which background results change the list and entity fields.
 */
public class TransferCardActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, DialogInterface.OnDismissListener{
	
	private TextView tvFromEntity;
	private TextView tvToEntity;
	private TextView tvNothingItem;
	private TextView tvFromEntityCardDescription;
	private TextView tvToEntityCardDescription;
	private Button btAddFromEntity;
	private Button btAddToEntity;
	private Button btTransfer;
	private ListView lvSelectedCards;
	/**
	 * Null until the first successful fetch, then replaced by each later one; the adapter wraps
	 * this same instance, so clearing it empties the visible list.
	 */
	private List<TransferCardVO> selectedCardsList;
	private CardListAdapter<String> cardListAdpter;
	private SharedPreferences sharedPreferences;
	private String serverIp;
	private String serverPort;
	private String databaseName;
	private String databaseUser;
	private String databasePassword;
	private String majorEntity;
	/**
	 * Written by worker threads and read in onDismiss, which resets whichever flag it acts on;
	 * error outcomes that set none of these fall through to onDismiss's final branch.
	 */
	private boolean successOnRetrieve = false;
	private boolean successOnTransfer = false;
	private boolean isUnavailableEntity = false;
	private boolean isUnavailableEntityOnTransfer = false;
	/**
	 * Its id goes with every transfer request.
	 */
	private OfficerVO officerVO;

	@Override
    public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.transfer_card_layout);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		tvFromEntityCardDescription = (TextView) findViewById(R.id.tvFromEntityCardDescription);
		tvToEntityCardDescription = (TextView) findViewById(R.id.tvToEntityCardDescription);
		
		btAddFromEntity = (Button) findViewById(R.id.btAddFromEntity);
		btAddFromEntity.setOnClickListener(this);
		
		btAddToEntity = (Button) findViewById(R.id.btAddToEntity);
		btAddToEntity.setOnClickListener(this);
		
		btTransfer = (Button) findViewById(R.id.btTransfer);
		btTransfer.setOnClickListener(this);
		
		tvFromEntity = (TextView) findViewById(R.id.tvFromEntity);
		tvToEntity = (TextView) findViewById(R.id.tvToEntity);
		tvNothingItem = (TextView) findViewById(R.id.tvNothingEntity);
		
		// Connection settings and the entity label come from this preferences file; the second
		// argument of each getString is used only when the key is absent.
		sharedPreferences = this.getSharedPreferences("obvitia_mobile_settings", Context.MODE_PRIVATE);
		serverIp = sharedPreferences.getString("server_ip", "999.999.999.999");
		serverPort = sharedPreferences.getString("server_port", "5432");
		databaseName = sharedPreferences.getString("database_name", "");
		databaseUser = sharedPreferences.getString("database_user", "");
		databasePassword = sharedPreferences.getString("database_password", "");
		majorEntity = sharedPreferences.getString("major_entity", "Mesa"); 
		
		tvFromEntityCardDescription.setText("Do(a) " + majorEntity + ":");
		tvToEntityCardDescription.setText("Para o(a) " + majorEntity + ":");
		
		// The launching intent must carry extras; getExtras returns null otherwise, and this line
		// then throws.
		officerVO = (OfficerVO) this.getIntent().getExtras().getSerializable("USER");
    }	
	
	/**
	 * Numpad dialog for the source entity; confirming a number is what loads that entity's card
	 * list.
	 */
	private void openAddFromCardDialog(){
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.template_numpad_layout);
		dialog.setTitle("Do(a) " + majorEntity);
		dialog.setCancelable(true);
		dialog.show();

		final TextView tvValue = (TextView) dialog.findViewById(R.id.tvValue);
		tvValue.setText("");
		Numpad np = (Numpad) dialog.findViewById(R.id.numpad);
		np.setTv(tvValue);
		
		TextView description = (TextView) dialog.findViewById(R.id.tvDescription);
		description.setText(majorEntity + ":");

		Button btBack = (Button) dialog.findViewById(R.id.btGenericLeft);
		btBack.setText(this.getString(R.string.label_button_cancel));
		
		Button btOk = (Button) dialog.findViewById(R.id.btOk);

		btBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		btOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copies the typed text even when it is empty, so OK with nothing typed clears the
				// source field without fetching. Entering 12 sets the field to "12" and calls
				// getAllCardsFromAEntity(12).
				tvFromEntity.setText(tvValue.getText());
		    	dialog.cancel();
		    	if(!tvFromEntity.getText().toString().equals(""))
		    		getAllCardsFromAEntity(Integer.parseInt(tvFromEntity.getText().toString()));
		    }
		});
		
	}
	
	/**
	 * Same numpad dialog as the source one, but OK only stores the destination number; nothing is
	 * fetched for it.
	 */
	private void openAddToCardDialog(){
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.template_numpad_layout);
		dialog.setTitle("Para o(a) " + majorEntity);
		dialog.setCancelable(true);
		dialog.show();

		final TextView tvValue = (TextView) dialog.findViewById(R.id.tvValue);
		tvValue.setText("");
		Numpad np = (Numpad) dialog.findViewById(R.id.numpad);
		np.setTv(tvValue);
		
		TextView description = (TextView) dialog.findViewById(R.id.tvDescription);
		description.setText(majorEntity + ":");

		Button btBack = (Button) dialog.findViewById(R.id.btGenericLeft);
		btBack.setText(this.getString(R.string.label_button_cancel));
		
		Button btOk = (Button) dialog.findViewById(R.id.btOk);

		btBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		btOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	// Cancel leaves the previous destination value; OK with an empty pad clears it.
		    	tvToEntity.setText(tvValue.getText());
				dialog.cancel();
		    }
		});
		
	}
	
	private void getAllCardsFromAEntity(final int entityId){
		
		// Registering the activity as dismiss listener makes the later dismiss on the UI thread
		// run onDismiss, which applies the flags this worker sets.
		final ProgressDialog dialog = ProgressDialog.show(this, "", getText(R.string.label_dialog_msgRetrievingCards), true);
		dialog.setOnDismissListener(this);
		
		Thread backgroundThread = new Thread(new Runnable() {
			// These two flags live in the Runnable and only pick the toast; they leave the
			// activity fields untouched, so these errors reach onDismiss's final branch, which
			// clears both numbers.
			boolean isConnectionError = false; 
			boolean isServerError = false; 

			public void run() {
				
				String response;
				
				GetAllCardsFromAEntity getAllCardsFromAEntity = new GetAllCardsFromAEntity();
				response = getAllCardsFromAEntity.processRequest(serverIp, serverPort, databaseName, databaseUser, databasePassword, entityId);

	            // Any response other than the three codes is taken as the card list in JSON.
	            if(response.equals(ResponseCodeConstants.UNAVAILABLE_ENTITY)) {
	            	isUnavailableEntity = true;
	            }
	            else if(response.equals(ResponseCodeConstants.GENERIC_ERROR)){
		    		isServerError = true;
	            }
	            else if(response.equals(ResponseCodeConstants.CONNECTION_ERROR)){
		    		isConnectionError = true;
	            }
	            else{
	            	// Assigned before runOnUiThread is posted, so the list is in place when
	            	// onDismiss builds the adapter.
	            	selectedCardsList = JSONUtil.deserializeTransferCardList(response);
	            	successOnRetrieve = true;
	            }
		
	            runOnUiThread(new Runnable(){
	                public void run() {
	                	// Dismissing here triggers onDismiss; the toasts below only report the
	                	// outcome.
	                	dialog.dismiss(); 
	                	if(isUnavailableEntity){
	    					Toast toast = Toast.makeText(getApplicationContext(), "Nenhum item encontrado. Por favor, selecione outro(a) " + majorEntity + ".", Toast.LENGTH_LONG);
	    					toast.show();
	            		}
	    				else if(isConnectionError){
	    					Toast toast = Toast.makeText(getApplicationContext(), "Não foi possível conectar ao servidor. Verifique as configurações de rede e tente novamente."
	    							, Toast.LENGTH_LONG);
	    					toast.show();
	    				}
	    				else if(isServerError){
	    					Toast toast = Toast.makeText(getApplicationContext(), "Erro durante o processamento. Por favor, entre em contato com o fornecedor do aplicativo."
	    							, Toast.LENGTH_LONG);
	    					toast.show();
	    				}
	                }
	            });
	            
			}
		});
		backgroundThread.start();	
	}
	
	/**
	 * Ids arrive as the field texts and are parsed here; cardList holds one map per selected card
	 * with the key "cardId".
	 */
	private void transferItems(final String entityIdFrom, final String entityIdTo, final List<Map<String, Integer>> cardList) {
		final ProgressDialog dialog = ProgressDialog.show(this, "", getText(R.string.label_dialog_msgTransferingProducts), true);
		dialog.setOnDismissListener(this);
	
		Thread backgroundThread = new Thread(new Runnable() {
			String response;
			boolean isConnectionError = false; 
			boolean isServerError = false; 

			public void run() {
				
				// Serialized on the worker thread together with the request, so the UI thread only
				// waits on the progress dialog.
				String jsonString = JSONUtil.serializeObject(cardList);
				TransferCard transferCard = new TransferCard();
				response = transferCard.processRequest(serverIp, serverPort, databaseName, databaseUser, databasePassword, Integer.parseInt(entityIdFrom), Integer.parseInt(entityIdTo), jsonString, officerVO.getId());

	            // Codes are checked in a different order than in the fetch, but each response sets
	            // at most one flag, and anything unrecognised counts as success.
	            if(response.equals(ResponseCodeConstants.GENERIC_ERROR)){
		    		isServerError = true;
	            }
	            else if(response.equals(ResponseCodeConstants.CONNECTION_ERROR)){
		    		isConnectionError = true;
	            }
	            else if(response.equals(ResponseCodeConstants.UNAVAILABLE_ENTITY)){
	            	isUnavailableEntityOnTransfer = true;
	            }
	            else{
	            	successOnTransfer = true;
	            }
	            
	            runOnUiThread(new Runnable(){
	                public void run() {
	                	// onDismiss runs from this call: on success it clears the list and both
	                	// numbers, and on an unavailable destination it clears that number and
	                	// reopens its numpad.
	                	dialog.dismiss();
	    				if(isConnectionError){
	    					Toast toast = Toast.makeText(getApplicationContext(), "Não foi possível conectar ao servidor. Verifique as configurações de rede e tente novamente."
	    							, Toast.LENGTH_LONG);
	    					toast.show();
	    					
	    				}
	    				else if(isServerError){
	    					Toast toast = Toast.makeText(getApplicationContext(), "Erro durante transferência. Por favor, entre em contato com o fornecedor do aplicativo."
	    							, Toast.LENGTH_LONG);
	    					toast.show();
	    				}
	    				else if(isUnavailableEntityOnTransfer){
	    					Toast toast = Toast.makeText(getApplicationContext(), "Este(a) " + majorEntity + " não está disponível. Por favor, selecione outro(a) "
	    							 + majorEntity + ".", Toast.LENGTH_LONG);
	    					toast.show();
	    				}
	    				else{
	    					Toast toast = Toast.makeText(getApplicationContext(), "Transferência realizada com sucesso!", Toast.LENGTH_LONG);
	    					toast.show();
	    				}
	    					
	                }
	            });
	            
			}
		});
		backgroundThread.start();		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btAddFromEntity:
			openAddFromCardDialog();
			break;
		case R.id.btAddToEntity:
			openAddToCardDialog();
			break;
		case R.id.btTransfer:	
			// Both numbers are required before anything else is checked; otherwise a toast asks
			// for them.
			if(tvFromEntity.getText().length() != 0 && tvToEntity.getText().length() != 0){
				// Equal numbers, such as "3" and "3", clear only the destination and show a toast.
				if(tvFromEntity.getText().toString().equals(tvToEntity.getText().toString())){
					Toast toast = Toast.makeText(getApplicationContext(), "Por favor, digite um número diferente para o(a) " + majorEntity + " de destino."
							, Toast.LENGTH_LONG);
					toast.show();
					tvToEntity.setText("");
				}
				else{
					// Without a loaded list the button does nothing.
					if(selectedCardsList != null){
						// Built once per press from the rows selected at that moment; with cards
						// 10 and 12 selected it holds {cardId=10} and {cardId=12}. If none are
						// selected the list is empty and is still sent after confirmation.
						final List<Map<String, Integer>> cardList = new ArrayList<Map<String,Integer>>();		
						
						for (TransferCardVO itemVO : selectedCardsList) {
							if(itemVO.isSelected()){
								Map<String, Integer> map = new HashMap<String, Integer>();
								map.put("cardId", itemVO.getCode());
								cardList.add(map);
							}
	            	    }	
						final Dialog dialog = new Dialog(this);
						String confirmationText = "Deseja transferir o(s) itens selecionado(s) do(a) " + majorEntity + " \"" + tvFromEntity.getText().toString() + "\" para o(a) " + majorEntity + " \"" + tvToEntity.getText().toString() + "\"?";
						// The helper shows the dialog and wires "No"; only the "Yes" action is set
						// here.
						Button btYes = openConfirmationDialog(dialog, "Confirmação", confirmationText);
					    btYes.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.cancel();
								// The entity numbers are read again when "Yes" is pressed, while
								// the card list is the one captured at the button press.
								transferItems(tvFromEntity.getText().toString(), tvToEntity.getText().toString(), cardList);
							}
						});
					}
				}
				
			}
			else{
				Toast toast = Toast.makeText(getApplicationContext(), "Por favor, digite os números antes de continuar com a transferência."
						, Toast.LENGTH_LONG);
				toast.show();
			}
			break;
			
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row position matches the index in selectedCardsList because the adapter
		// wraps that same list. Selection is kept in TransferCardVO, not in the row views.
		TransferCardVO cardVO = selectedCardsList.get(position);
        cardVO.setSelected(!cardVO.isSelected()); 
        cardListAdpter.notifyDataSetChanged();
	}
	
	/**
	 * Runs when either progress dialog closes, and handles only the first flag found set, in the
	 * order below.
	 */
	@Override
	public void onDismiss(DialogInterface arg0) {
		
		if(successOnRetrieve){
			
			tvNothingItem.setVisibility(View.GONE);
			// A new adapter over the fresh list is built after each successful fetch, replacing
			// any earlier one.
			lvSelectedCards = (ListView) findViewById(R.id.lvSelectedCards);
			lvSelectedCards.setOnItemClickListener(this);
			
			cardListAdpter = new CardListAdapter<String>(TransferCardActivity.this.getApplicationContext(), R.layout.transfer_card_list_layout,
					selectedCardsList);
			lvSelectedCards.setAdapter(cardListAdpter);
			
			successOnRetrieve = false;
		}
		else if (successOnTransfer) {
			// Clearing the list the adapter wraps, then notifying, empties the visible rows.
			selectedCardsList.clear();
			tvFromEntity.setText("");
        	tvToEntity.setText("");
        	successOnTransfer = false;
        	cardListAdpter.notifyDataSetChanged();
        	tvNothingItem.setVisibility(View.VISIBLE);
		}
		else if(isUnavailableEntity){
			isUnavailableEntity = false;
			tvNothingItem.setVisibility(View.VISIBLE);
			tvFromEntity.setText("");
        	tvToEntity.setText("");
        	// The list is null when no fetch has succeeded yet, and then there is no adapter to
        	// notify either.
        	if(selectedCardsList != null){ 
        		selectedCardsList.clear();
        		cardListAdpter.notifyDataSetChanged();
        	}
		}
		else if(isUnavailableEntityOnTransfer){
			isUnavailableEntityOnTransfer = false;
			tvToEntity.setText("");
			// Only the destination is rejected, so the source and its loaded cards stay and the
			// user is asked for another destination.
			openAddToCardDialog();
		}
		else{
			// Connection and server errors from either request end here and clear both numbers
			// while keeping the list.
			tvFromEntity.setText("");
        	tvToEntity.setText("");
		}
		
	}
	
	/**
	 * The caller passes in the Dialog so its own "Yes" listener can cancel it. "No" cancels here,
	 * and the returned "Yes" button has no action until the caller sets one.
	 */
	private Button openConfirmationDialog(final Dialog dialog, String title, String description) {
		dialog.setContentView(R.layout.simple_confirmation_dialog_layout);
        dialog.setTitle(title);
        dialog.setCancelable(true);
        dialog.show();	    
       
        TextView tvDescription = (TextView) dialog.findViewById(R.id.tvDescription);
        tvDescription.setText(description);
        
        Button btNo = (Button) dialog.findViewById(R.id.btGenericRight);
        btNo.setText(R.string.label_button_no);
        btNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
        
        Button btYes = (Button) dialog.findViewById(R.id.btGenericLeft);
        btYes.setText(R.string.label_button_yes);
	    
        return btYes;
	}
	
	/**
	 * Binds each TransferCardVO to a row showing its short description and a checkbox holding its
	 * selected state.
	 */
	private class CardListAdapter<T> extends ArrayAdapter<TransferCardVO> {
	    
		/**
		 * Holds the row layout resource passed in, which is inflated for each new row.
		 */
		private int textViewResourceId;
		private TextView tvDescription;
		private CheckBox cbIsSelected;
		
	    public CardListAdapter(Context context, int textViewResourceId, List<TransferCardVO> cardList) {
	        super(context, textViewResourceId, cardList);
	        this.textViewResourceId = textViewResourceId;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	
	    	TransferCardVO card = getItem(position);
	        LinearLayout rowView;
	        // A recycled row already contains the inflated layout; only new rows need a wrapper
	        // LinearLayout with the layout inflated into it.
	        if (convertView == null) {
	            rowView = new LinearLayout(getContext());
	            String inflater = Context.LAYOUT_INFLATER_SERVICE;
	            LayoutInflater vi;
	            vi = (LayoutInflater)getContext().getSystemService(inflater);
	            vi.inflate(textViewResourceId, rowView, true);
	        } else {
	            rowView = (LinearLayout) convertView;
	        }
	        // These fields are rebound on every call, so after a refresh they refer to the last
	        // row drawn.
	        tvDescription = (TextView)rowView.findViewById(R.id.tvDescription);
	        tvDescription.setText(card.getShortDescription());
	        
	        cbIsSelected = (CheckBox)  rowView.findViewById(R.id.cbIsSelected);
	        // The checked state is set from the VO on every call so recycled rows match their
	        // item; the box itself stays invisible.
	        cbIsSelected.setChecked(card.isSelected());
	        cbIsSelected.setVisibility(View.INVISIBLE);	        

	        return rowView;
	    }
	    
	}

}
