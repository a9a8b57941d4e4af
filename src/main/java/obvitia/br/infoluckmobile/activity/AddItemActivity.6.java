package obvitia.br.infoluckmobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import obvitia.br.infoluckmobile.R;
import obvitia.br.infoluckmobile.vo.OfficerVO;
import obvitia.br.infoluckmobile.widget.Numpad;
import obvitia.br.infoluckmobile.widget.NumpadCode;
import obvitia.br.infoluckserver.service.GetPriceFromAEntity;
import obvitia.br.infoluckserver.service.SendToQueue;
import java.text.DecimalFormat;

/**
 * Activity that collects an entity number, client details and people count through a chain of
 * dialogs. The server settings and officer fields are passed to every service request.
 */
public class AddItemActivity extends Activity implements android.widget.AdapterView.OnItemClickListener, OnClickListener, DialogInterface.OnDismissListener {
	
	private boolean isCheckEntityValue;
	private boolean showPeopleQuantity;	
	private boolean isPerformsWithCode;
	
	private String databaseName;
	private String databaseUser;
	private String databasePassword;
	private String serverIp;
	private String serverPort;	
	
	private OfficerVO officerVO;

	private TextView tvCardNumber;
	private TextView tvEntityNumber;

	private String majorEntity;
	private double entityPrice;
	
	private String clientName;
	private String rg;
	private DecimalFormat codeDecimalFormat;	
	
	private EditText tvPriceRemark;
	
	private ItemListAdapter<String> itemListAdpter;
	private double subtotal = 0.0;
	
	private boolean isUnavailableEntity = false;	
	private boolean enableGroupList = true;
	private int quantityPeople = 0;
	private boolean isComposition = false;
	private boolean isCombo = false;
    
	
	/**
	 * Looks up the entity's price off the main thread. On success it stores the price in
	 * entityPrice and opens the code dialog.
	 */
	private void getPriceFromAEntity(final int entityId){
		final ProgressDialog dialog = ProgressDialog.show(this, "", getText(R.string.label_dialog_msgConsultingPriceEntity), true);
		dialog.setOnDismissListener(this);
		Thread backgroundThread = new Thread(new Runnable() {
			private String response;
			private boolean isConnectionError = false;
			private boolean isServerError = false;
			@Override
			public void run() {
				
				GetPriceFromAEntity getPriceFromAEntity = new GetPriceFromAEntity();
				this.response = getPriceFromAEntity.processRequest(serverIp, serverPort, databaseName, databaseUser, databasePassword, entityId);
				
				// Three fixed response strings set the error flags. Any other response is treated
				// as the price text.
				if(response.equals("2004")){
					isUnavailableEntity = true;
				} else if(response.equals("1900")){
					isServerError = true;
				} else if(response.equals("2001")){
					isConnectionError = true;
				}
				
				// The network call runs on the background thread, but dialogs, toasts and views
				// may only be touched on the UI thread.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						dialog.dismiss();						

						if(isUnavailableEntity){
							final Dialog dialog = new Dialog(AddItemActivity.this);
							// Reopens the number dialog with errorEntity set, so the next OK only
							// stores the new number and chains no further dialog.
							Button btYes = openConfirmationDialogErrorEntity(dialog, "Verifique", "Este(a) "+ majorEntity +" não está disponível. Por favor, selecione outro(a) "+majorEntity+".");
							btYes.setOnClickListener(new OnClickListener() {
							    public void onClick(View v) {
							    	dialog.cancel();
							    	itemListAdpter.notifyDataSetChanged();
							    	
							    	calculateTotalPrice();
							    	setTvSubtotal(subtotal);
								    openAddEntityDialog(false, true);
								    
							    }
							});
							tvEntityNumber.setText("");
						} else {
							if(isConnectionError){
								Toast.makeText(getApplicationContext(), "Não foi possível conectar ao servidor. Verifique as configurações de rede e tente novamente.", Toast.LENGTH_LONG).show();
								tvEntityNumber.setText("");
							}else if(isServerError){
								Toast.makeText(getApplicationContext(), "Erro durante processamento do pedido. Por favor, entre em contato com o fornecedor do aplicativo.", Toast.LENGTH_LONG).show();
								tvEntityNumber.setText("");
							} else {
								// Reached only when no flag is set, so the response must be
								// numeric text. Otherwise parseDouble throws here on the UI
								// thread.
								entityPrice = Double.parseDouble(response);
								openCodeDialog();								
							}
						}
						
					}
				});
			}
		});
		backgroundThread.start();	
	}	
	
	/**
	 * Asks the server to queue the entity for the current officer and updates the code dialog in
	 * place.
	 */
	public void sendToQueue(final Integer entityId, final NumpadCode np, Dialog codeDialog) {
		final ProgressDialog dialog = ProgressDialog.show(this, "", getText(R.string.label_dialog_msgSendToQueue), true);
		dialog.setOnDismissListener(this);
		Thread backgroundThread = new Thread(new Runnable() {
			private String response;
			private boolean isConnectionError = false;
			private boolean isServerError = false;
			@Override
			public void run() {
				
				SendToQueue sendToQueue = new SendToQueue();
				this.response = sendToQueue.processRequest(serverIp, serverPort, databaseName, databaseUser, databasePassword, entityId, officerVO.getId());
				
				// Only a null response counts as success. Any non-null response is treated as an
				// error, and its text is shown to the user as the message.
				if(response != null){
					isServerError = true;
				} else if("1900".equals(response)){
					isConnectionError = true;
				}
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						dialog.dismiss();
						if(isConnectionError){
							Toast.makeText(getApplicationContext(), "Não foi possível realizar o envio para a fila. " +
									"Por favor, entre em contato com o fornecedor do aplicativo.", Toast.LENGTH_LONG).show();
						}else if(isServerError){
							Toast.makeText(getApplicationContext(), response, Toast.LENGTH_LONG).show();
						}else{
							Toast.makeText(getApplicationContext(), "Envio realizado com sucesso!", Toast.LENGTH_SHORT).show();
							// Alpha 80 out of 255 dims the disabled button so it looks
							// unavailable.
							np.getBtQueue().setEnabled(false);
							np.getBtQueue().getBackground().setAlpha(80);
							String label = getText(R.string.label_dialog_entityPrice).toString();
							// Dots become commas for the displayed price, so a formatted "0.00"
							// shows as "0,00".
							String value = codeDecimalFormat.format(0.00).replace(".", ",");
							String title = label+" "+value;
							np.getDialog().setTitle(title);
						}
					}
				});
			}
		});
		backgroundThread.start();
	}
	
	/**
	 * Shows a one-button dialog and returns its button, so the caller decides what OK does.
	 */
	private Button openConfirmationDialogErrorEntity(Dialog dialog, String title, String description){
		dialog.setContentView(R.layout.simple_confirmation_dialog_layout_one_button);
	    dialog.setTitle(title);
	    dialog.setCancelable(true);
    	dialog.show();
    	
    	TextView tvDescription = (TextView) dialog.findViewById(R.id.tvDescription);
    	tvDescription.setText(description);
    	Button btYes = (Button) dialog.findViewById(R.id.btGenericLeft);
    	btYes.setText(R.string.label_button_ok);
    	
    	return btYes;
	}
	
	/**
	 * isFromStartActivity makes Cancel close the whole activity. errorEntity makes OK only store
	 * the number.
	 */
	private void openAddEntityDialog(final boolean isFromStartActivity, final boolean errorEntity) {
		final Dialog dialog = new Dialog(AddItemActivity.this);
		dialog.setContentView(R.layout.template_entity_card_numpad_layout);
		dialog.setTitle("Número "+ majorEntity);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    dialog.setCancelable(true);
    	dialog.show();
    	
    	Button btClientInfo = (Button) dialog.findViewById(R.id.btClientInfo);
		btClientInfo.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		    	openAddClientInfoDialog();
		    }
		});
    	
    	TextView tvEntityDescription = (TextView) dialog.findViewById(R.id.tvEntityDescription);
		tvEntityDescription.setText(majorEntity+":");
		
    	final TextView tvEntityValue = (TextView) dialog.findViewById(R.id.tvEntityValue);    	
    	if(tvEntityNumber != null && !tvEntityNumber.getText().equals("")){
    		tvEntityValue.setText(tvEntityNumber.getText().toString());
    	}
    	
    	Numpad np = (Numpad) dialog.findViewById(R.id.numpad);
    	np.setTv(tvEntityValue);
    	
    	Button btBack = (Button) dialog.findViewById(R.id.btBack);
    	btBack.setText(getString(R.string.label_button_cancel));
    	Button btOk = (Button) dialog.findViewById(R.id.btOk);
    	
    	btBack.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		    	// An empty card number is replaced with "0" before leaving, whichever way the
		    	// dialog closes.
		    	if (tvCardNumber.getText().equals("")) {
		    		tvCardNumber.setText("0");
				}
		    	if(isFromStartActivity){
		    		AddItemActivity.this.finish();
		    	}else{
		    		dialog.cancel();
		    	}
		    }
    	});
    	
    	btOk.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		    	
		    	if(tvEntityValue.getText().equals("")){
		    		Toast.makeText(getApplicationContext(), "Por favor, entre com o número do(a) "+majorEntity+".", Toast.LENGTH_LONG).show();
		    	}else{
		    		// The number is stored and the flow stops here. No lookup or further dialog is
		    		// opened.
		    		if(errorEntity){
		    			dialog.cancel();
		    			tvEntityNumber.setText(tvEntityValue.getText());
		    		}else{		    			
		    			tvEntityNumber.setText(tvEntityValue.getText());
		    			dialog.cancel();
		    			// The checks run in priority order. A price lookup wins, then the people
		    			// count. For a composition or combo, no code or group dialog follows.
		    			if(isCheckEntityValue){
		    				getPriceFromAEntity(Integer.parseInt(tvEntityValue.getText().toString()));
		    			}else if(showPeopleQuantity){
		    				openAddPeopleQuantityDialog(isFromStartActivity);
		    			}else if(!isComposition && !isCombo){
		    				if(isPerformsWithCode){
		    					openCodeDialog();
		    				}else if(enableGroupList){
		    					openGroupsListLayoutDialog();
		    				}else{
		    					openGroupsGridLayoutDialog();
		    				}
		    			}
		    		}		    		
		    	}		    	
            }
    	});
	}
	
	private void openAddClientInfoDialog() {
		final Dialog dialog = new Dialog(AddItemActivity.this);
		dialog.setContentView(R.layout.template_entity_card_client_info_numpad_layout);
		dialog.setTitle("Nome do cliente");
	    dialog.setCancelable(true);
	    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	    Window window = dialog.getWindow();
	    lp.copyFrom(window.getAttributes());
	    lp.width = LayoutParams.MATCH_PARENT;
	    lp.height = LayoutParams.WRAP_CONTENT;
	    window.setAttributes(lp);
    	dialog.show();
    	
    	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // A forced keyboard stays up after the dialog closes, so the Cancel and OK handlers hide
        // it explicitly.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    	
    	final EditText etName = (EditText) dialog.findViewById(R.id.etName);
    	if(clientName != null && !clientName.equals("")){
    		etName.setText(clientName);
    	}
    	
    	TextView tvRg = (TextView) dialog.findViewById(R.id.tvRg);
    	// The RG label and field stay hidden, and OK always clears rg to "".
    	tvRg.setVisibility(View.GONE);
    	final EditText etRg = (EditText) dialog.findViewById(R.id.etRg);
    	etRg.setVisibility(View.GONE);
    	if(rg != null && !rg.equals("")){
    		etRg.setText(rg);
    	}
    	
    	Button btPlus = (Button) dialog.findViewById(R.id.btPlus);
    	Button btMinus = (Button) dialog.findViewById(R.id.btMinus);
    	
    	final TextView tvQuantity = (TextView) dialog.findViewById(R.id.tvQuantity);
    	// The count shown never starts below 1, even when quantityPeople is still 0.
    	if(quantityPeople < 1){
    		quantityPeople = 1;
    	}
    	tvQuantity.setText(String.valueOf(quantityPeople));
    	
    	Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
    	btCancel.setText(getString(R.string.label_button_cancel));
    	btCancel.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		    	
		    	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		    	imm.hideSoftInputFromWindow(etName.getWindowToken(), 0);
		    	
		    	dialog.cancel();
		    }
    	});
    	
    	Button btOk = (Button) dialog.findViewById(R.id.btOk);
    	btOk.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		    	clientName = etName.getText().toString();
		    	rg = "";
		    	
		    	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		    	imm.hideSoftInputFromWindow(etName.getWindowToken(), 0);
		    	
		    	dialog.cancel();		    	
		    }
    	});
    	
    	btPlus.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					int value = Integer.parseInt(tvQuantity.getText().toString());
					tvQuantity.setText(String.valueOf(value+1));
					quantityPeople = value+1;
				}catch(NumberFormatException e){
					// Fallback for decimal text, for example "2.0" shows "3". This path leaves
					// quantityPeople as it was.
					tvQuantity.setText(String.valueOf(Double.valueOf(tvQuantity.getText().toString()).intValue()+1));
				}
				
			}
		});
    	
    	btMinus.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					int value = Integer.parseInt(tvQuantity.getText().toString());
					// Minus stops at 1, so the count never drops below one person.
					if(value > 1){
						tvQuantity.setText(String.valueOf(value-1));
						quantityPeople = value-1;
					}					
				}catch(NumberFormatException e){
					// Fallback only normalises decimal text without decrementing, for example
					// "2.0" becomes "2".
					tvQuantity.setText(String.valueOf(Double.valueOf(tvQuantity.getText().toString()).intValue()));
				}
			}
		});
    	
    	tvQuantity.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The typed name is saved before this dialog closes, because the manual quantity
				// dialog replaces it.
				clientName = etName.getText().toString();
		    	dialog.cancel();
		    	
				openAddPeopleQuantityDialog();
				
			}
		});		
	}
	
	/**
	 * Lets the user type the people count directly. An empty field closes the dialog and keeps the
	 * previous count.
	 */
	private void openAddPeopleQuantityDialog(){
		// custom dialog
    	final Dialog dialog = new Dialog(AddItemActivity.this);
		dialog.setContentView(R.layout.manually_quantity_dialog_layout);
		dialog.setTitle("Quantidade de pessoa(s) ");
	    dialog.setCancelable(true);
    	dialog.show();
    	
    	WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	    Window window = dialog.getWindow();
	    lp.copyFrom(window.getAttributes());
	    //This makes the dialog take up the full width
	    lp.width = LayoutParams.MATCH_PARENT;
	    lp.height = LayoutParams.WRAP_CONTENT;
	    window.setAttributes(lp);
    	
    	tvPriceRemark = (EditText) dialog.findViewById(R.id.tvPriceRemark);
    	// Numeric input without the signed or decimal flags, so the keyboard offers digits only.
    	tvPriceRemark.setInputType(InputType.TYPE_CLASS_NUMBER);
    	
    	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    	
    	Button btOk = (Button) dialog.findViewById(R.id.btOk);	    	
    	btOk.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {			    	
		    	try {
		    		if(tvPriceRemark.getText().toString().length() > 0){
		    			// Commas become dots first. A value like "3,5" turns into "3.5", parseInt
		    			// rejects it, and the dialog stays open with a warning.
		    			tvPriceRemark.setText(tvPriceRemark.getText().toString().replace(",", "."));
		    			final int qtyPeople = Integer.parseInt(tvPriceRemark.getText().toString());
		    			quantityPeople = qtyPeople;
		    		}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "Por favor, digite uma quantidade de pessoas válida.", Toast.LENGTH_SHORT).show();
					return;
				}
				
		    	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		    	imm.hideSoftInputFromWindow(tvPriceRemark.getWindowToken(), 0);
		    	dialog.cancel();
            }
    	});
	}
	
}
