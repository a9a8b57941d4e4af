package obvitia.br.infoluckmobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import obvitia.br.infoluckmobile.R;
import obvitia.br.infoluckmobile.model.bean.Group;
import obvitia.br.infoluckmobile.model.bean.Item;
import obvitia.br.infoluckmobile.vo.ItemVO;
import obvitia.br.infoluckmobile.vo.RemarkVO;
import obvitia.br.infoluckserver.apiservice.SendRequestApi;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen where the user builds an order of items, picks the entity and card numbers, and posts the
 * order as JSON to the server at serverIp on port 6970.
 */
public class AddItemActivity extends Activity implements AdapterView.OnItemClickListener,View.OnClickListener,DialogInterface.OnDismissListener{
	
	/** Class that manages requests */
	private SendRequestApi sendRequestApi;
	/** Response body of the last request */
	private String responseBody;
	private ItemListAdapter<String> itemListAdpter;
	private String majorEntity;
	private String minorEntity;
	private String serverIp;
	private float serviceRate;
	private double subtotal = 0;	
	/** Items used to build all items selected unformated json */
	private List<ItemVO> selectedItemsList;
	private TextView tvNothingItem;
	
	private CheckBox cbServiceRate;
	private Button btSend;
	private TextView tvEntityNumber;
	private TextView tvCardNumber;
	private TextView tvSubtotal;
	/** Indicates if the request was successful */
	private boolean onSuccessRequest = false;
	private boolean isUnavailableCard = false;
	private boolean isUnavailableEntity = false;
	private boolean hasCard = true;
	private boolean selectCardToSend = true;
	private boolean enableItemList = true;
	private boolean enableGroupList = true;
	private boolean isPerformsWithCode;
	
	//*****************************************COMPOSITION ITEM VARS********************************************//
	
	private boolean isComposition = false;
	
	//******************************END COMPOSITION ITEM VARS**********************************************//
	
	//********************************COMBO ITEM VARS****************************************************//
	
	private boolean isCombo = false;
	
	//******************************END COMBO ITEM VARS**********************************************//
	
	private DecimalFormat generalDecimalFormat;
	
	/** A variable used to request again to the server case the first request ended with failure */
	Integer[] qtySendRequestApi = {1};
	private String[] responseRet = new String[3];
	private boolean exceptionResponse = false;
	
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// After a successful send the selection, the empty-list hint and the service-rate box
		// return to their start state. The flag is reset so a later dismissal does not clear the
		// list again.
		if (this.onSuccessRequest){
			this.tvNothingItem.setVisibility(View.VISIBLE);
			this.selectedItemsList.clear();
			this.cbServiceRate.setChecked(false);
			this.onSuccessRequest = false;
		}
		
		if (this.isUnavailableCard || this.isUnavailableEntity){
			this.isUnavailableCard = false;
			this.isUnavailableEntity = false;
		}
			
	}
	
	/**
	 * Set the subtotal field with an object of the type double.
	 */
	private void setTvSubtotal(double subtotal){
		if (this.cbServiceRate.isChecked()){
			// The service rate multiplies the subtotal. A rate of 1.1 on 50 shows about 55. Any
			// dot the format emits becomes a comma.
			this.tvSubtotal.setText(this.generalDecimalFormat.format(this.serviceRate * subtotal).replace(".", ","));
		}
		else{
			this.tvSubtotal.setText(this.generalDecimalFormat.format(subtotal).replace(".", ","));
		}
	}
	
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
			case R.id.btAdd:
				if(isComposition){
            Toast.makeText(this.getApplicationContext(), "Por favor, envie os itens do pedido atual antes de continuar. ", Toast.LENGTH_LONG).show();
				}else {
					if(isCombo){
						int totalItems = 0;
						// Index 0 is the combo head, whose composition quantity caps the combo.
						// Only the items after it are summed. For example, a head with composition
						// quantity 3 plus items of quantity 2 and 1 gives 3, and adding is
						// blocked. This needs a non-empty list whenever isCombo is set.
						for(int i = 1; i < this.selectedItemsList.size(); i ++){
							totalItems += this.selectedItemsList.get(i).getQuantity();
						}
						// Exact equality only. A total below or above the cap still lets the user
						// add.
						if(totalItems == this.selectedItemsList.get(0).getCompositionQuantity()){
							Toast.makeText(this.getApplicationContext(), "Por favor, envie os itens do pedido atual antes de continuar. ", Toast.LENGTH_LONG).show();
						}else{
							if(isPerformsWithCode){
								openCodeDialog();
							}else{
								if(enableGroupList){
									openGroupsListLayoutDialog();
								}else{
								openGroupsGridLayoutDialog();
								}
							}
						}
					}else {
						if(isPerformsWithCode){
							openCodeDialog();
						}else{
							if(enableGroupList){
								openGroupsListLayoutDialog();
							}else{
								openGroupsGridLayoutDialog();
							}
						}
					}
				}
				break;
			case R.id.btSend:
				// A null remark list means a No on the confirmation keeps the selected items.
				this.send(null, 0, null, null, null, false, selectCardToSend, false);
				break;
			case R.id.btAddEntity:
				this.openAddEntityDialog(false, true);
				break;
			case R.id.cbServiceRate:
				// Recalculated first because setTvSubtotal reads the subtotal field and the
				// checkbox's state at call time.
				this.calculateTotalPrice();
				this.setTvSubtotal(this.subtotal);
				break;
		}
	}
	
	/**
	 * This method is responsible for sending data to the server. 
	 * It will assign to list of item the amount of ingredients included 
	 * and excluded selected and will make some requirements before 
	 * send all data to the server.
	 * 
	 * @param remarkListVO A remark list with all possible remarks of an item that includes 
	 *  	  the remarks selected.
	 * @param quantityItems The quantity of an ItemVO to be added.
	 * @param dialog_ A pointer to the previous dialog if this method is being called from it.
	 * @param group The current group.
	 * @param initialLetter The item selected initial letter if exists. Otherwise, will be null.
	 * @param hasOnlyOneLetter A boolean which says if an item has only one initial letter.
	 */
	public void send(List<RemarkVO> remarkListVO, double quantityItems, Dialog dialog_, Group group, String initialLetter, boolean hasOnlyOneLetter, boolean selectCardToSend, boolean isFromCardDialog){
		/** A temporary list used to save the selected items correctly, 
		* i.e, includes only the remarks changed from their default state */ 
		List<ItemVO> finalSelectedItemsList = new ArrayList<ItemVO>();
		for (ItemVO itemVO: this.selectedItemsList){
			List<RemarkVO> newRemarkVOList = new ArrayList<RemarkVO>();
			// Builds a copy of each item so the stored selection keeps its full remark list while
			// the payload carries only the changed remarks.
			for (int i = 0; i < itemVO.getRemarkList().size(); i++){
				RemarkVO remarkVO = (RemarkVO) itemVO.getRemarkList().get(i);
				/** Keep only remarks whose inclusion differs from the default */
				if ((!remarkVO.isDefault() || !remarkVO.isIncluded()) && (remarkVO.isDefault() || remarkVO.isIncluded())){
					newRemarkVOList.add(itemVO.getRemarkList().get(i));
				}
			}
			
			finalSelectedItemsList.add(new ItemVO(itemVO.getCode(),
					 							  itemVO.getShortDescription(),
					       					      itemVO.getFullDescription(),
											      itemVO.getPrice(),
											      newRemarkVOList,
											      itemVO.getRemarkDescription(),
											      itemVO.getIconCode(),
											      itemVO.getQuantity(),
											      itemVO.getCodeFind(),
											      itemVO.getRemarkPrice(),
												  itemVO.isComposition(),
												  itemVO.getCompositionQuantity(),
												  itemVO.isSplitQuantity(),
												  itemVO.getIsGroupCaster(),
												  itemVO.getCodeGroupCaster(),
												  itemVO.getProductQuestionVOList(),
												  itemVO.isCombo(),
												  itemVO.isDependencyCombo(),
												  itemVO.getTokenCombo()
												  ));
		}

		// An empty order is never sent. The user gets a message instead.
		if (this.selectedItemsList.size() > 0){
			if (this.hasCard){
				// The entity number is required before any confirmation or card dialog opens.
				if (this.tvEntityNumber.getText().length() == 0){
					Toast.makeText(this.getApplicationContext(), "Por favor, entre com os n\u00fameros do(a) " + this.majorEntity + " e " + this.minorEntity + ".", Toast.LENGTH_LONG).show();
					this.openAddEntityDialog(false, false);	
				}
				else{
					if (this.tvCardNumber.getText().length() == 0){
						// An empty card number is sent as 0.
						this.tvCardNumber.setText("0");
					}
					// With card selection on, the card dialog is opened first unless this call
					// already comes from it.
					if (this.selectCardToSend){
						if (isFromCardDialog){
							this.sendRequestApi(group, dialog_, initialLetter, hasOnlyOneLetter, quantityItems, finalSelectedItemsList);
						}
						else{
							// Blank Item and ItemVO objects are passed because no single item is
							// being added here.
							this.openAddCardDialog(quantityItems, group, new Item(), initialLetter, new ItemVO(), dialog_, hasOnlyOneLetter, 0, false);
						}
					}
					else{
						final Dialog dialog = new Dialog(this);
						Button btYes = this.openConfirmationDialog(dialog, "Confirma\u00e7\u00e3o", "Deseja enviar o pedido?", remarkListVO, quantityItems, dialog_, group, initialLetter, hasOnlyOneLetter);
						
						btYes.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v){
								dialog.cancel();
								
								/** All screen will be reloaded because of the call of the 
								 * onDismiss method and, after that, will be finalized even if an exception occurs */
								AddItemActivity.this.sendRequestApi(group, dialog_, initialLetter, hasOnlyOneLetter, quantityItems, finalSelectedItemsList);
							}
						});
					}
				}
			}
			else{
				if (this.tvEntityNumber.getText().length() == 0){
					Toast.makeText(this.getApplicationContext(), "Por favor, entre com o n\u00famero do(a) " + this.majorEntity + " antes de enviar o pedido.", Toast.LENGTH_LONG).show();
					this.openAddEntityDialog(false, false);	
				}
				else{
					final Dialog dialog = new Dialog(this);
					Button btYes = this.openConfirmationDialog(dialog, "Confirma\u00e7ao", "Deseja enviar o pedido?", remarkListVO, quantityItems, dialog_, group, initialLetter, hasOnlyOneLetter);
					
					btYes.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v){
							dialog.cancel();
							
							/** All screen will be reloaded because of the call of the 
							 * onDismiss method and, after that, will be finalized even if an exception occurs */
							AddItemActivity.this.sendRequestApi(group, dialog_, initialLetter, hasOnlyOneLetter, quantityItems, finalSelectedItemsList);
						}
					});
				}
			}
		}
		else{
			Toast.makeText(this.getApplicationContext(), "Por favor, selecione pelo menos 1 produto antes de enviar o pedido.", Toast.LENGTH_LONG).show();
		}
		
	}

	
	@SuppressWarnings("deprecation")
	private Button openConfirmationDialog(final Dialog dialog, String title, String description, final List<RemarkVO> remarkListVO, final double quantityItems, final Dialog dialog_, final Group group, final String initialLetter, final boolean hasOnlyOneLetter){
		dialog.setContentView(R.layout.simple_confirmation_dialog_layout);
		dialog.setTitle(title);
		dialog.setCancelable(true);
		dialog.show();
		
		TextView tvDescription = (TextView)dialog.findViewById(R.id.tvDescription);
		tvDescription.setText(description);
		
		Button btNo = (Button)dialog.findViewById(R.id.btGenericRight);
		btNo.setText(R.string.label_button_no);
		btNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// A null remark list means nothing was just added, as from onBackPressed or the
				// send button, so No only closes this dialog.
				if (remarkListVO != null){
					// Removes the last quantityItems entries, which are the ones just added.
					// Because the bound is a double, 2.5 removes three entries. The list must hold
					// at least that many.
					for (int i = 0; i < quantityItems; i++){
						AddItemActivity.this.selectedItemsList.remove(AddItemActivity.this.selectedItemsList.size() - 1);
					}
					
					AddItemActivity.this.itemListAdpter.notifyDataSetChanged();	
			          
			          if (AddItemActivity.this.selectedItemsList.isEmpty()){
			        	  AddItemActivity.this.tvNothingItem.setVisibility(View.VISIBLE);
			          }
					// Reached only with a non-null remark list, and then dialog_ must not be null.
					dialog_.cancel();
					if (initialLetter == null){
						if(AddItemActivity.this.isPerformsWithCode){
							AddItemActivity.this.openCodeDialog();
						}else{
							if(AddItemActivity.this.enableGroupList){
								AddItemActivity.this.openGroupsListLayoutDialog();
							}else{
								AddItemActivity.this.openGroupsGridLayoutDialog();
							}
						}
					}
					else{
						if(AddItemActivity.this.enableItemList){
							AddItemActivity.this.openItemsListLayoutDialog(group, initialLetter, hasOnlyOneLetter);
						}else{
							AddItemActivity.this.openItemsGridLayoutDialog(group, initialLetter, hasOnlyOneLetter);
						}
					}
				}
				dialog.cancel();
			}
		});
		
		Button btYes = (Button)dialog.findViewById(R.id.btGenericLeft);
		btYes.setText(R.string.label_button_yes);
		return btYes;
	}

	/**
	 * This method is responsible for sending a payload that represents an order of items. 
	 * The HTTP status 201 or 208 means the request was successful; otherwise the response 
	 * text is shown to the user.
	 */
	@SuppressWarnings("deprecation")
	public void saveRequestApi(final String sendRequestApiBody){
		// One-element arrays let the anonymous listeners below write a value that this method's
		// scope can also see.
		final Integer[] statusHttp = {0};
		this.responseRet = new String[3];
		Log.d("Json",sendRequestApiBody);
		/** The dialog will try make 3 times the request automatically */
		final ProgressDialog dialog = new ProgressDialog(this){
			@Override
			public boolean onSearchRequested() {
				return false;
			}
			
			@Override
			public void onBackPressed() {
			}
		};
		this.btSend.setEnabled(false);

		// The counter lives in the field and carries across recursive calls, so the title shows
		// which attempt this is.
		dialog.setTitle(" Tentativa de envio " + this.qtySendRequestApi[0] + " / 3"); 
		dialog.setMessage(this.getText(R.string.label_dialog_msgSendingRequest));
		dialog.setIndeterminate(true);
		// Closing this dialog runs onDismiss, which clears the order only after onSuccessRequest
		// has been set.
		dialog.setOnDismissListener(this);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		
		try {
			
			// A new queue is created on every attempt.
			RequestQueue requestQueue = Volley.newRequestQueue(this);

			// request url
			String url;
			url = "http://"+this.serverIp+":6970/atendimentomobile";

			StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

			    @Override
			    public void onResponse(String response) {
			    	// The reply is read as "prefix:message", and only the text between the first
			    	// and second colon is shown. A reply with no colon is taken as an exception
			    	// text, and the error dialog then leaves the entity fields alone.
			    	if(response.contains(":")){
			    		exceptionResponse = false;
			    		responseRet = response.split(":");
				    	responseBody = responseRet[1];
			    	}else{
			    		exceptionResponse = true;
			    		responseBody = response;
			    	}
			    	Log.i("LOG_RESPONSE I", response);
			    	Log.d(" Qty On Response ", qtySendRequestApi[0].toString());
			    	if (dialog != null){
						dialog.cancel();
					}
			    	// Only 201 and 208 count as success. Any other status that reaches onResponse
			    	// shows the reply text as an error.
			    	if (statusHttp[0] == 201 || statusHttp[0] == 208){
					  	AddItemActivity.this.onSuccessRequest = true;
					  	Toast.makeText(AddItemActivity.this.getApplicationContext(), "Pedido enviado com sucesso!", Toast.LENGTH_LONG).show();
					  	AddItemActivity.this.finish();
			    	}else{
			    		itemListAdpter.notifyDataSetChanged();	
				          calculateTotalPrice();
				          setTvSubtotal(subtotal);
						
						if (dialog != null){
							dialog.cancel();
						}
					    		  
						final Dialog dialog1 = new Dialog(AddItemActivity.this);
						Button btYes = openConfirmationDialogErrorEntity(dialog1, "Verifique", responseBody);
						
						btYes.setOnClickListener(new View.OnClickListener() {
					        @Override
					        public void onClick(View v) {
					        	dialog1.cancel();
					        	if (!exceptionResponse){
						        	// A message naming COMANDA clears the card number, and any
						        	// other message clears the entity number. The entity dialog
						        	// reopens only when the major entity is the one that was
						        	// rejected.
						        	if(responseBody.contains("COMANDA")){
						        		tvCardNumber.setText("");
										if (majorEntity.equalsIgnoreCase("COMANDA")){
											 openAddEntityDialog(false, true);
										}
						        	}else{
						        		tvEntityNumber.setText("");
						        		if (majorEntity.equalsIgnoreCase("MESA")){
											 openAddEntityDialog(false, true);
										}
						        	}
					        	}
					        }
					    });
					}
			    }
			    
			},  new Response.ErrorListener() {


					/**
					 * This method represents exceptions that happened during the request. 
					 * The action taken in this situation is trying again for a cap of 3 tries. 
					 * If the 3 tries ends up unsuccessful, it will show a dialog with the description 
					 * of the occurred problem.
					 * 
					 * @param error Instance of an object that represents the errors that happend during the request
					 */
					@Override
			     public void onErrorResponse(VolleyError error) {
			    	Log.d(" Qty Error Volley ", qtySendRequestApi[0].toString());
			    	/** Requests more two times */
			      if (qtySendRequestApi[0] < 3){
			    	  qtySendRequestApi[0]++;
			    	  if (dialog != null){
							dialog.cancel();
						}
			    	  
			    	  AddItemActivity.this.saveRequestApi(sendRequestApiBody);
			      }
			      else{
			    	  /** Run this code case something happens with the server request */
			          itemListAdpter.notifyDataSetChanged();	
			          calculateTotalPrice();
			          setTvSubtotal(subtotal);
						
			    	error.printStackTrace();
					  if (dialog != null){
							dialog.cancel();
						}
					  
					Log.e("LOG_RESPONSE E", error.toString());
					final Dialog dialog1 = new Dialog(AddItemActivity.this);
					Button btYes = openConfirmationDialogErrorEntity(dialog1, "Verifique", "Erro durante processamento do pedido. Por favor, entre em contato com o fornecedor do aplicativo.");
						
						btYes.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
			        	dialog1.cancel();
			        }
			    });
											      	 
					}
				}
			}) {

			    @Override
			    public byte[] getBody() throws AuthFailureError {
			    	
			        byte[] body = null;
			        byte[] utf8 = null;
					try {
						// The body is sent as UTF-8 to match the charset in the Content-Type
						// header.
						utf8 = sendRequestApiBody.getBytes("UTF-8");

						String someString = new String(utf8, Charset.forName("UTF-8"));
					    if (sendRequestApiBody != null) {
					          body = someString.getBytes("utf-8");
					      }
					} catch (UnsupportedEncodingException e1) {
						VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
		                		sendRequestApiBody, "utf-8");
					}
			        // Null if UTF-8 encoding fails, and Volley then sends no body.
			        return body;
			    }

			    @Override
			    public Map<String, String> getHeaders() throws AuthFailureError {
			        Map<String, String> header = new HashMap<>();
			        header.put("Content-Type", "application/json; charset=utf-8");
			        return header;
			    }

			    /**
			     * Save the status code of the response from the HTTP request
			     */
			    @Override
			  protected Response<String> parseNetworkResponse(NetworkResponse response) {

					// Volley calls this on its worker thread before onResponse is delivered, so
					// statusHttp holds this attempt's code when onResponse reads it.
					statusHttp[0] = response.statusCode;

			        return super.parseNetworkResponse(response);
			    }
			};

			// Zero Volley retries with a 5000 ms timeout. Each attempt fails on its own after
			// about 5 s and is retried by hand through qtySendRequestApi.
			int maxRetries = 0;  
			RetryPolicy policy = new DefaultRetryPolicy(5000, maxRetries, (float)1.0);

			stringRequest.setRetryPolicy(policy);
			requestQueue.add(stringRequest);

		} catch (Exception e) {
			Log.d(" Qty Request Exc ", qtySendRequestApi[0].toString());
			if (qtySendRequestApi[0] < 3){
				  qtySendRequestApi[0]++;
				  if (dialog != null){
						dialog.cancel();
					}
				  
				  AddItemActivity.this.saveRequestApi(sendRequestApiBody);
			  }
			  else{
			  
				  /** Run this code case something happens with the server request */
				  itemListAdpter.notifyDataSetChanged();	
				  calculateTotalPrice();
				  setTvSubtotal(subtotal);
					
				  if (dialog != null){
						dialog.cancel();
					}
				  
				final Dialog dialog_errorRequest = new Dialog(AddItemActivity.this);
				Button btYes = openConfirmationDialogErrorEntity(dialog_errorRequest, "Verifique", "N\u00e3o foi poss\u00edvel conectar ao servidor.");

				btYes.setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View v) {
				    	dialog_errorRequest.cancel();
				    }
				   });
			  }
		}
		
		// Runs as soon as the request is queued, before any response or retry arrives.
		this.btSend.setEnabled(true);
    
	}

	@Override
	public void onBackPressed() {
		// Leaving with items selected needs confirmation, because the selection is lost on finish.
		if (this.selectedItemsList.size() > 0){
			final Dialog dialog = new Dialog(this);
			// A null remark list makes No only close the dialog, leaving the order intact.
			Button btYes = this.openConfirmationDialog(dialog, "Confirma\u00e7ao", "Todos os produtos adicionados at\u00e9 agora ser\u00e3o perdidos. Deseja continuar?", null, 0, null, null, null, false);
			
			btYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					dialog.cancel();
					AddItemActivity.this.finish();
				}
			});
		}
		else{
			this.finish();
		}
	}
}
