package obvitia.br.infoluckmobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.Formatter;
import android.text.style.ScaleXSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import obvitia.br.infoluckmobile.R;
import obvitia.br.infoluckmobile.model.DatabaseHelper;
import obvitia.br.infoluckmobile.model.bean.Group;
import obvitia.br.infoluckmobile.util.JSONUtil;
import obvitia.br.infoluckmobile.vo.ItemVO;
import obvitia.br.infoluckmobile.vo.OfficerVO;
import obvitia.br.infoluckserver.apiservice.SendRequestApi;
import obvitia.br.infoluckserver.service.GetToken;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for adding and removing items of a request
 */

public class AddItemActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener, DialogInterface.OnDismissListener {

	private Button btSend;
	private String clientName;
	private String databaseName;
	private String databasePassword;
	private String databaseUser;
	private DatabaseHelper db;
	private boolean isCriteriaIndividual;
	private ItemListAdapter<String> itemListAdpter;
	private String majorEntity;
	private String minorEntity;
	private OfficerVO officerVO;
	private String rg;
	private List<ItemVO> selectedItemsList;
	private SendRequestApi sendRequestApi;
	private String serverIp;
	private String serverPort;
	private String transactionId;
	private String transactionIdSendRequest;
	private TextView tvCardNumber;
	private TextView tvEntityNumber;
	private TextView tvNothingItem;
	private double subtotal = 0.0;
	private boolean isUnavailableCard = false;
	private boolean isUnavailableEntity = false;
	private boolean isCardInUse = false;
	private boolean hasCard = true;
	private int quantityPeople = 0;
	private boolean isComposition = false;
	private boolean isCombo = false;
	Integer[] qtySendRequestApi = {1};
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long id) {
		openItemOptionsDialog(itemPosition);
	}
	
	/**
	 * The options depend on the item. A composition item with price 0 gets quantity and remarks;
	 * any other item gets remarks and delete. The click handler below maps positions 0 and 1 to
	 * the same split, so both must change together.
	 */
	private void openItemOptionsDialog(int itemPostion) {
		ItemVO itemVO = selectedItemsList.get(itemPostion);
		String groupDescription = db.findGroupFromAItemCode(itemVO.getCodeFind());
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.simple_single_button_dialog_list_layout);
		// Set dialog title
		String title = groupDescription + " - " + itemVO.getCodeFind() + " "+ itemVO.getShortDescription();
		// Squeezes the title to 70% of its width so long group and item names fit.
		SpannableStringBuilder ssBuilser = new SpannableStringBuilder(title);
        ScaleXSpan scaleSpan = new ScaleXSpan(0.7f);
        ssBuilser.setSpan(scaleSpan, 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		dialog.setTitle(ssBuilser);
		dialog.setCancelable(true);
		dialog.show();
		// Generate item options list 
		List<String> optionList = new ArrayList<String>();
		if (isComposition && itemVO.getPrice() == 0) {
			optionList.add("Quantidade");
			optionList.add(getString(R.string.label_dialog_remarks));
		} else {
			optionList.add(getString(R.string.label_dialog_remarks));			
			optionList.add(getString(R.string.label_dialog_delete));
		}		
		
		ListView lvGenList = (ListView) dialog.findViewById(R.id.lvGenList);
		lvGenList.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.items_list_layout, R.id.tvDescription, optionList));
		lvGenList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Looks the item up again by its position when an option is clicked.
				ItemVO itemVO = selectedItemsList.get(itemPostion);
				if (position == 0) {
					if (isComposition && itemVO.getPrice() == 0) {
						openItemCompositionQuantityDialog(itemVO);
					} else {
						String groupDescription = db.findGroupFromAItemCode(itemVO.getCodeFind());
						openItemRemarksDialog(itemVO, groupDescription);
					}
					dialog.cancel();
				} else if (position == 1) {
					if (isComposition && itemVO.getPrice() == 0) {
						String groupDescription = db.findGroupFromAItemCode(itemVO.getCodeFind());
						openItemRemarksDialog(itemVO, groupDescription);
					} else if (itemVO.isDependencyCombo()) {
						Toast.makeText(getApplicationContext(), "Produto faz parte de um combo não é permitido a exclusão", Toast.LENGTH_LONG).show();
					}else {						
						deleteItem(itemPostion, itemVO);						
					}
					dialog.cancel();
				}
			}
		});

		final Button btOk = (Button) dialog.findViewById(R.id.btGeneric);
		btOk.setText(R.string.label_button_cancel);
		btOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	private void openItemCompositionQuantityDialog(ItemVO itemVO){
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.item_composition_quantity_dialog_layout);
		// Set dialog title
		String title = "Quantidade" + " - " + itemVO.getFullDescription();
		SpannableStringBuilder ssBuilser = new SpannableStringBuilder(title);
        ScaleXSpan scaleSpan = new ScaleXSpan(0.7f);
        ssBuilser.setSpan(scaleSpan, 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		dialog.setTitle(ssBuilser);
		
		final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();
		// Copies the existing window attributes first, so only width and height change.
		lp.copyFrom(window.getAttributes());
		//This makes the dialog take up the full width
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);

		dialog.show();
		final Button btPlus = (Button) dialog.findViewById(R.id.btPlus);
		final Button btMinus = (Button) dialog.findViewById(R.id.btMinus);
		final TextView tvQuantity = (TextView) dialog.findViewById(R.id.tvQuantity);
		tvQuantity.setText(String.valueOf((int)itemVO.getQuantity()));
		
		btPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					int value = Integer.parseInt(tvQuantity.getText().toString());
					// The check happens before the increment, so the top value is 51. At 50 a tap
					// gives 51; at 51 nothing happens.
					if (value <= 50) {
						tvQuantity.setText(String.valueOf(value + 1));
					}
				} catch (NumberFormatException e) {
					 // Text such as "2.0" is read as a double and truncated, so "2.0" becomes 3.
					 // This path has no upper limit.
					 tvQuantity.setText(String.valueOf(Double.valueOf(tvQuantity.getText().toString()).intValue() + 1));
				}
			}});
		btMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					int value = Integer.parseInt(tvQuantity.getText().toString());
					// The lowest reachable value is 0. At 1 a tap gives 0, and at 0 nothing
					// happens.
					if (value >= 1) {
						tvQuantity.setText(String.valueOf(value - 1));
					}
				} catch (NumberFormatException e) {
					 // Non-integer text is only truncated, without subtracting, so "2.0" becomes
					 // "2".
					 tvQuantity.setText(String.valueOf(Double.valueOf(tvQuantity.getText().toString()).intValue()));
				}
			}});

		final Button btOk = (Button) dialog.findViewById(R.id.btGeneric);
		btOk.setText(R.string.label_button_ok);
		btOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Whatever the text shows, including 0, is stored as the quantity.
				itemVO.setQuantity(Double.valueOf(tvQuantity.getText().toString()));
				itemListAdpter.notifyDataSetChanged();
				dialog.cancel();
			}
			});
	}
	
	/**
	 * Reads the token and combo flag before anything is removed, because the removal can clear the
	 * whole list.
	 */
	private void deleteItem(int itemPostion, final ItemVO itemVO){
		final Dialog confirmationDialog = new Dialog(AddItemActivity.this);
		Button btYes = openConfirmationDialog(confirmationDialog, "Confirmação", "Deseja excluir o produto \"" + itemVO.getShortDescription() + "\"?", null, 0, null, null, null, false);
		btYes.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				String tokenCombo = itemVO.getTokenCombo() ;
				boolean isComboGroup = itemVO.isCombo() ;
								
				confirmationDialog.cancel();
				// In composition mode, deleting any item clears the whole list and leaves both
				// composition and combo modes. In combo mode, the same happens when the deleted
				// item is itself a composition.
				if(isComposition) {
					selectedItemsList.clear() ;
					isComposition = false ;
					isCombo = false ;
				} else if(isCombo) {
						if(itemVO.isComposition()) {
							selectedItemsList.clear();
							isComposition = false ;
							isCombo = false ;
						} else
							selectedItemsList.remove(itemPostion) ;
				} else 
					selectedItemsList.remove(itemPostion);
				
				List<ItemVO> list = new ArrayList<ItemVO>() ;
				// The list is refilled in place rather than replaced, so every holder of this list
				// object sees the result.
				if(isComboGroup) {
					for (ItemVO itemVO : selectedItemsList) 
						if(itemVO.getTokenCombo() != tokenCombo) 
							list.add(itemVO) ;
					selectedItemsList.removeAll(selectedItemsList);
					selectedItemsList.addAll(list);
				}
								
				calculateTotalPrice();
				itemListAdpter.notifyDataSetChanged();
				// The placeholder is only shown here; nothing in this method hides it again.
				if(selectedItemsList.size() == 0) {
					tvNothingItem.setVisibility(View.VISIBLE);
				}
			}});

	}
	
	/**
	 * Runs on the calling thread. An empty entity or card field makes the integer parse throw.
	 */
	private void sendRequestApi(Group group, Dialog dialog_, String initialLetter, boolean hasOnlyOneLetter, final double quantityItems, final List<ItemVO> selectedItemsList) {
		
		int entityId = Integer.parseInt(tvEntityNumber.getText().toString());
		int cardId = 0;
		// Without a card, the entity number is also sent as the card id.
		if (hasCard) {
			cardId = Integer.parseInt(tvCardNumber.getText().toString());
		} else {
			cardId = Integer.parseInt(tvEntityNumber.getText().toString());
		}
			
		if (transactionId == null) {
			WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
	        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
	        final int ip = wifiInfo.getIpAddress();
	        String ipAddress = Formatter.formatIpAddress(ip);
	        transactionId = ipAddress + "_" + Long.toString(System.currentTimeMillis());
		}
		
		// Negative item codes are made positive in place before serializing, so the caller's items
		// are changed too.
		for (ItemVO itemVO : selectedItemsList) {
			if (itemVO.getCode() < 0) {
				itemVO.setCode(itemVO.getCode() * -1);
			}
		}
		
		String jsonString = JSONUtil.serializeObject(selectedItemsList);
		SendRequestApi sendRequestApi = new SendRequestApi();
		String responseSendRequestApiBody = sendRequestApi.processRequest(serverIp, serverPort, databaseName, 
						databaseUser, databasePassword, jsonString, entityId, cardId, officerVO.getId(), isCriteriaIndividual, transactionId, clientName, rg, quantityPeople, transactionIdSendRequest);
		if (dialog_ != null) {
			dialog_.cancel();
		}			
		// Reset to 1 after every send.
		qtySendRequestApi[0] = 1;
		saveRequestApi(responseSendRequestApiBody) ;
	}
	

	/**
	 * Checks the card or entity on a background thread, then reports or sends on the UI thread.
	 * The send button stays disabled until one of the outcome branches re-enables it.
	 */
	private void sendRequest44(Group group, Dialog dialog_, String initialLetter, boolean hasOnlyOneLetter, final double quantityItems, final List<ItemVO> selectedItemsList) {
		
		final int entityId = Integer.parseInt(tvEntityNumber.getText().toString());
		int cardId_ = 0;
		if (hasCard) {
			cardId_ = Integer.parseInt(tvCardNumber.getText().toString()) ;
		} else {
			cardId_ = Integer.parseInt(tvEntityNumber.getText().toString()) ;
		}
		final int cardId = cardId_ ;
		// Back and search are swallowed so the progress dialog can only close through dismiss()
		// below.
		final ProgressDialog dialog = new ProgressDialog(this) {

            @Override

            public boolean onSearchRequested() {

                return false;

            }

            @Override
            public void onBackPressed() {}

         };
		btSend.setEnabled(false);
		 dialog.setMessage(getText(R.string.label_dialog_msgSendingRequest));
		 dialog.setIndeterminate(true);

		// The activity's onDismiss runs when the progress dialog is dismissed on the UI thread.
		dialog.setOnDismissListener(this);
		dialog.setCanceledOnTouchOutside(false);

		dialog.show();

		Thread backgroundThread = new Thread(new Runnable() {
			String response;
			boolean isConnectionError = false;
			boolean isServerError = false; 
			
			@Override
			public void run() {				
				GetToken getToken = new GetToken();
				response = getToken.processRequest(serverIp, serverPort, databaseName, 
						databaseUser, databasePassword, cardId, entityId, hasCard);
				//Check if client has entered a valid card
				if (response.equals("2000")) {
					isUnavailableCard = true;
					if (dialog_ != null) {
						dialog_.cancel();
					}
				} else if(response.equals("2004")) {
					isUnavailableEntity = true;
					if (dialog_ != null) {
						dialog_.cancel();
					}
				} else if(response.contains("2005")) {					
					isCardInUse = true;
					if (dialog_ != null) {
						dialog_.cancel();
					}
				} else if(response.equals("1900")) {
					isServerError = true;
				} else if (response.equals("2001")) {
					isConnectionError = true;
				} else {
					if (transactionId == null) {
						WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
				        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
				        final int ip = wifiInfo.getIpAddress();
				        String ipAddress = Formatter.formatIpAddress(ip);
				        transactionId = ipAddress + "_" + Long.toString(System.currentTimeMillis());
					}
					for (ItemVO itemVO : selectedItemsList) {
						if (itemVO.getCode() < 0) {
							itemVO.setCode(itemVO.getCode() * -1);
						}
					}
					if(response.equals("1900")) {
						isServerError = true;
					} else if (response.equals("2001")) {
						isConnectionError = true;
					} 						
				}
					
				// Dialogs, toasts and views may only be touched on the UI thread, so the results
				// are handed back here.
				runOnUiThread(new Runnable() {

					public void run() {
						dialog.dismiss();
						if(isUnavailableCard) {
							if (hasCard) {
								final Dialog dialog = new Dialog(AddItemActivity.this);
								Button btYes = openConfirmationDialogErrorEntity(dialog, "Verifique", "Este(a) " + minorEntity + " não está disponível ou está bloqueado(a). Por favor, selecione outro(a) " + minorEntity + ".");
								btYes.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.cancel();
										itemListAdpter.notifyDataSetChanged();
										calculateTotalPrice();
										setTvSubtotal(subtotal) ;
										btSend.setEnabled(true);
									}
								});
								tvCardNumber.setText("");
							}else {
								final Dialog dialog = new Dialog(AddItemActivity.this);
								Button btYes = openConfirmationDialogErrorEntity(dialog, "Verifique", "Este(a) " + minorEntity + " não está disponível ou está bloqueado(a). Por favor, selecione outro(a) " + minorEntity + ".");
								btYes.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.cancel();
										itemListAdpter.notifyDataSetChanged();
										calculateTotalPrice();
										setTvSubtotal(subtotal) ;
										openAddEntityDialog(false, true);
										btSend.setEnabled(true);
									}
								});
								tvEntityNumber.setText("");
								
							}							
					   } else if (isUnavailableEntity) {
						   final Dialog dialog = new Dialog(AddItemActivity.this);
							Button btYes = openConfirmationDialogErrorEntity(dialog, "Verifique", "Este(a) " + minorEntity + " não está disponível ou está bloqueado(a). Por favor, selecione outro(a) " + minorEntity + ".");
							btYes.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.cancel();
									itemListAdpter.notifyDataSetChanged();
									calculateTotalPrice();
									setTvSubtotal(subtotal) ;
									openAddEntityDialog(false, true);
									btSend.setEnabled(true);
								}
							});
							tvEntityNumber.setText("");
					   }else if(isCardInUse) {
						   final Dialog dialog = new Dialog(AddItemActivity.this);
							Button btYes = openConfirmationDialogErrorEntity(dialog, "Verifique", "Este(a) " + minorEntity + " já possui um ou mais pedidos em aberto associados ao(á) " + majorEntity  + " \"" + entityId +"\". Por favor selecione outro(a) " + minorEntity + ".");
							btYes.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.cancel();
									itemListAdpter.notifyDataSetChanged();
									calculateTotalPrice();
									setTvSubtotal(subtotal) ;
									openAddEntityDialog(false, true);									
								}
							});
							// The card-in-use response must contain a colon, or indexing the split
							// result throws.
							String cardInUseInfo = response.split(":")[1];
							tvCardNumber.setText("");
							isCardInUse = false;
							// In this path the send button is re-enabled at once, not when the
							// confirmation is tapped.
							btSend.setEnabled(true);
					   }else if(isConnectionError) {
						   Toast.makeText(getApplicationContext(), "Não foi possível conectar ao servidor. Verifique as configurações de rede e tente novamente.", Toast.LENGTH_LONG).show();
							itemListAdpter.notifyDataSetChanged();
							calculateTotalPrice();
							setTvSubtotal(subtotal) ;
							btSend.setEnabled(true);
							
					   } else if(isServerError) {
						   Toast.makeText(getApplicationContext(), "Erro durante processamento do pedido. Por favor, entre em contato com o fornecedor do aplicativo.", Toast.LENGTH_LONG).show();
							itemListAdpter.notifyDataSetChanged();
							calculateTotalPrice();
							setTvSubtotal(subtotal) ;
							btSend.setEnabled(true);
					   } else {
						   String jsonString = JSONUtil.serializeObject(selectedItemsList);
							SendRequestApi sendRequestApi = new SendRequestApi();
							String responseSendRequestApiBody = sendRequestApi.processRequest(serverIp, serverPort, databaseName, 
											databaseUser, databasePassword, jsonString, entityId, cardId, officerVO.getId(), isCriteriaIndividual, transactionId, clientName, rg, quantityPeople, transactionIdSendRequest);
							if (dialog_ != null) {
								dialog_.cancel();
							}
							if (dialog != null) {
								dialog.cancel();
							}
							qtySendRequestApi[0] = 1;
							saveRequestApi(responseSendRequestApiBody) ;
					   }
					}						

				});

			}
		});

		backgroundThread.start();

	}
	
}
