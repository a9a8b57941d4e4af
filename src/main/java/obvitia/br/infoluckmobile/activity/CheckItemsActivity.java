/*
 * Shows the items on the open accounts of one or more entities, labelled by the "major_entity"
 * preference, and leads into closing or paying them. An entity number typed on a numpad dialog is
 * loaded on a worker thread, which writes the shared fields selectedItemsList,
 * selectedItemsListEntity, successOnRetrieve and isUnavailableEntity and then dismisses a progress
 * dialog. That dismissal calls onDismiss, which rebuilds the entity grid, the item list and the
 * subtotals from those fields; removing an entity through its confirmation dialog also ends in
 * onDismiss. The close button picks, from the "enable_close_card" and "enable_only_command"
 * preferences, either a close request or a card lookup. A card lookup then fetches payment
 * conditions and hands over to PaymentCardActivity or SelectCardPayActivity.
 */
package obvitia.br.infoluckmobile.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import obvitia.br.infoluckmobile.R;
import obvitia.br.infoluckmobile.constants.ResponseCodeConstants;
import obvitia.br.infoluckmobile.util.JSONUtil;
import obvitia.br.infoluckmobile.vo.ConditionPaymentVO;
import obvitia.br.infoluckmobile.vo.OfficerVO;
import obvitia.br.infoluckmobile.vo.PayCardVO;
import obvitia.br.infoluckmobile.vo.TransferItemVO;
import obvitia.br.infoluckmobile.widget.Numpad;
import obvitia.br.infoluckserver.service.CloseRequest;
import obvitia.br.infoluckserver.service.GetAllConditiosPayment;
import obvitia.br.infoluckserver.service.GetAllProductsFromAEntity;
import obvitia.br.infoluckserver.service.GetCardPayFromAEntity;
import obvitia.br.infoluckserver.service.GetCardPayFromEntityOnlyCommand;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Serves as the click listener for its own buttons and checkboxes and as the dismiss listener for
 * the load progress dialog and the removal confirmation, so onDismiss is where the screen is
 * redrawn after the item data changes.
 */
public class CheckItemsActivity extends Activity implements OnClickListener, DialogInterface.OnDismissListener {

	private TextView tvServiceRate;

	/**
	 * Read once in onCreate from shared preferences and passed unchanged to every server request
	 * made by this screen.
	 */
	private String serverIp, serverPort, databaseName, databaseUser, databasePassword;

	private Button btAddFromEntity;

	private Button btCloseRequest;

	private TextView tvFromEntity, tvSubtotal, tvSubtotalService, tvSubtotalProduct, tvNothingItem, tvQtdTotal,
			tvMajorEntity;

	private SharedPreferences sharedPreferences;
	/**
	 * Multiplier built from the "service_rate" percentage preference; with the default of 10 it is
	 * 1f + 10 * 0.01f = 1.1.
	 */
	private float serviceRate;

	/**
	 * Every item of every loaded entity, bound to the main item list through itemsListAdpter. The
	 * worker thread may replace this object with a new list, so onDismiss rebinds the adapter
	 * after each load.
	 */
	private List<TransferItemVO> selectedItemsList = new ArrayList<TransferItemVO>();

	/**
	 * Raised by a finished load or a confirmed removal and cleared by onDismiss once it has
	 * redrawn the list and totals; onDismiss checks it before the unavailable flag.
	 */
	private boolean successOnRetrieve = false;

	/**
	 * Set by the load worker thread when the server reports the entity as free; onDismiss reads it
	 * and resets it to false.
	 */
	private boolean isUnavailableEntity = false;

	private int userId;

	/**
	 * Recomputed from selectedItemsList in onDismiss and reset to zero whenever the items are
	 * cleared; the service-rate checkbox redisplays them without recomputing.
	 */
	private double subtotal = 0, subtotalService = 0, subtotalProduct = 0;

	/**
	 * Money format for the totals, two-decimal format for quantities and prices, and an integer
	 * format for whole quantities.
	 */
	private DecimalFormat decimalFormat, decimalFormatnoMoney, decimalFormatInt;

	GridView gridView;

	private String minorEntity, majorEntity;

	/**
	 * One placeholder item per loaded entity, carrying only the entity id and its label, shown in
	 * the grid; also the list sent to the only-command card lookup.
	 */
	private List<TransferItemVO> selectedItemsListEntity = new ArrayList<TransferItemVO>();

	private CheckBox cbServiceRate, cbHour, cbCard;

	private ListView lvSelectedCards;

	/**
	 * Stays null until the first successful load reaches onDismiss; sortItems does nothing before
	 * then.
	 */
	private CardListAdapter<String> itemsListAdpter;

	private Button btCancel;

	/**
	 * When true, further entities are appended to those already loaded instead of replacing them,
	 * and card payment is looked up for all loaded entities together.
	 */
	private boolean enableOnlyCommand;

	private OfficerVO officerVO;

	private List<PayCardVO> listCardPay;

	private List<ConditionPaymentVO> listConditionsPayment;

	/**
	 * Close-button mode from "enable_close_card": 0 disables the button, 1 sends a close request
	 * after confirmation, and any other value goes through the card payment lookup.
	 */
	private int permissionCloseCard;

	/**
	 * Reads the preferences, wires the views and then opens the entity numpad at once, so the
	 * first entity is asked for as soon as the screen appears.
	 */
	@SuppressLint("DefaultLocale")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.items_check_layout);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		btAddFromEntity = (Button) findViewById(R.id.btAddFromEntity);
		btAddFromEntity.setOnClickListener(this);

		btCloseRequest = (Button) findViewById(R.id.btCloseRequest);
		btCloseRequest.setOnClickListener(this);

		btCancel = (Button) findViewById(R.id.btCancel);
		btCancel.setOnClickListener(this);

		tvFromEntity = (TextView) findViewById(R.id.tvFromEntity);
		tvNothingItem = (TextView) findViewById(R.id.tvNothingEntity);
		tvServiceRate = (TextView) findViewById(R.id.tvServiceRate);
		tvSubtotal = (TextView) findViewById(R.id.tvSubtotal);
		tvQtdTotal = (TextView) findViewById(R.id.tvQtdTotal);
		tvSubtotalProduct = (TextView) findViewById(R.id.tvSubtotalProduct);
		tvSubtotalService = (TextView) findViewById(R.id.tvSubtotalService);

		cbServiceRate = (CheckBox) findViewById(R.id.cbServiceRate);
		// Checked by default, so the shown subtotal starts out including services.
		cbServiceRate.setChecked(true);
		cbServiceRate.setOnClickListener(this);

		cbHour = (CheckBox) findViewById(R.id.cbHour);
		cbHour.setOnClickListener(this);
		// Hour and card ordering act as a pair of exclusive choices; ordering by hour is the
		// starting selection.
		cbHour.setChecked(true);

		cbCard = (CheckBox) findViewById(R.id.cbCard);
		cbCard.setOnClickListener(this);
		cbCard.setChecked(false);

		sharedPreferences = getSharedPreferences("obvitia_mobile_settings", Context.MODE_PRIVATE);
		int serviceRatePref = sharedPreferences.getInt("service_rate", 10);
		majorEntity = sharedPreferences.getString("major_entity", "Mesa");
		minorEntity = sharedPreferences.getString("minor_entity", "Cartão");
		enableOnlyCommand = sharedPreferences.getBoolean("enable_only_command", false);

		tvServiceRate.setText("+" + serviceRatePref + "%");
		// The percentage label is built from the raw preference, e.g. 10 shows "+10%".
		serviceRate = 1f + (serviceRatePref * 0.01f);
		// The "R$" pattern produces texts such as "R$ 35.50"; callers then replace a period with a
		// comma.
		decimalFormat = new DecimalFormat("R$ #0.00");
		decimalFormatnoMoney = new DecimalFormat("#0.00");
		decimalFormatInt = new DecimalFormat("#0");

		tvMajorEntity = (TextView) findViewById(R.id.tvFromEntityCardDescription);
		tvMajorEntity.setText(majorEntity + ":");
		cbCard.setText(minorEntity.toLowerCase());

		serverIp = sharedPreferences.getString("server_ip", "999.999.999.999");
		serverPort = sharedPreferences.getString("server_port", "5432");
		databaseName = sharedPreferences.getString("database_name", "");
		databaseUser = sharedPreferences.getString("database_user", "");
		databasePassword = sharedPreferences.getString("database_password", "");
		permissionCloseCard = sharedPreferences.getInt("enable_close_card", 0);

		// The stored user is expected as "id:name", e.g. "42:name" gives officer id 42; without
		// the preference officerVO stays null.
		String user = sharedPreferences.getString("user", null);
		if (user != null) {
			officerVO = new OfficerVO();
			officerVO.setId(Integer.parseInt(user.split(":")[0]));
			officerVO.setName(user.split(":")[1]);
			userId = officerVO.getId();
		}

		int permissionCloseCard = sharedPreferences.getInt("enable_close_card", 0);
		// Configures the close button for the three modes described on permissionCloseCard; with 0
		// the button cannot be pressed, so openCloseRequest is only reached in modes 1 and 2 or
		// other values.
		if (permissionCloseCard == 0) {
			btCloseRequest.setEnabled(false);
		} else if (permissionCloseCard == 1) {
			btCloseRequest.setText("Enviar Fila Pagto");
		} else if (permissionCloseCard == 2) {
			btCloseRequest.setText("Pagar Conta");
		}

		gridView = (GridView) findViewById(R.id.gridViewCheckItems);
		// The adapter keeps a reference to the list object given here; if that field is later
		// replaced, the grid only follows after onDismiss sets a fresh adapter.
		gridView.setAdapter(new TransferItem(selectedItemsListEntity));

		gridView.setOnItemClickListener(new OnItemClickListener() {

			// Looks the entity up in the list directly, because the grid adapter's getItem returns
			// null.
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				TransferItemVO tI = selectedItemsListEntity.get(position);
				openDialogEntityList(tI);
			}
		});

		openAddFromEntityDialog();
	}

	/**
	 * Shows the items belonging to one grid entity, with a back button and a delete button that
	 * starts the removal confirmation.
	 */
	private void openDialogEntityList(final TransferItemVO tF) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.items_check_layout_dialog);
		dialog.setTitle("Item(s) da(o) " + majorEntity + " " + tF.getEntityId());
		dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		dialog.setCancelable(true);
		dialog.show();

		// Builds a separate list of the items whose entity id matches the tapped entry, so this
		// dialog's adapter does not touch the main list.
		List<TransferItemVO> listCardEntity = new ArrayList<TransferItemVO>();
		for (TransferItemVO t : selectedItemsList) {
			if (t.getEntityId() == tF.getEntityId()) {
				listCardEntity.add(t);
			}
		}

		ListView lvSelectEntity = (ListView) dialog.findViewById(R.id.lvSelectedItems);
		CardListAdapter<String> itemsListCardEntitty = new CardListAdapter<String>(getApplicationContext(),
				R.layout.check_items_list_layout, listCardEntity);
		lvSelectEntity.setAdapter(itemsListCardEntitty);

		Button btBack = (Button) dialog.findViewById(R.id.btBack);
		btBack.setText(getString(R.string.label_button_back));

		Button btRemoveEntity = (Button) dialog.findViewById(R.id.btRemoveFromEntity);
		btRemoveEntity.setText(getString(R.string.label_button_delete));

		btRemoveEntity.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The removal confirmation is opened first and this list dialog is closed right
				// after; the actual removal waits for the confirmation's Yes.
				removeEntitySelected(tF);
				dialog.cancel();
			}
		});

		btBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

	}

	/**
	 * Asks for confirmation and, on Yes, drops the entity from the grid list and its items from
	 * the item list; dismissing the confirmation either way reaches onDismiss.
	 */
	private void removeEntitySelected(final TransferItemVO tI) {
		final Dialog dialog_ = new Dialog(this);
		// Registering the activity makes the totals and lists redraw when this dialog closes,
		// whether by Yes, No or back.
		dialog_.setOnDismissListener(this);
		Button btYes = openConfirmationDialog(dialog_, "Confirmaçao", "Deseja remover o(a) " + majorEntity + tI.getEntityId() + "?");

		btYes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// With a single entity loaded, every item belongs to it, so the whole item list is
				// emptied.
				if (selectedItemsListEntity.size() == 1) {
					selectedItemsList.removeAll(selectedItemsList);
				} else {
					// Filters a copy, because removing from selectedItemsList while iterating over
					// it would throw ConcurrentModificationException. Example: items of entities
					// 5, 5 and 8, removing 8, leaves the two items of 5.
					List<TransferItemVO> listCheck = new ArrayList<TransferItemVO>();
					listCheck.addAll(selectedItemsList);
					for (TransferItemVO tiVs : selectedItemsList) {
						if (tiVs.getEntityId() == tI.getEntityId()) {
							listCheck.remove(tiVs);
						}
					}
					// The copy is written back into the same list object, so adapters that already
					// hold it still see the change.
					selectedItemsList.removeAll(selectedItemsList);
					selectedItemsList.addAll(listCheck);
				}

				// Must be raised before dialog_.cancel(), since the cancel triggers onDismiss,
				// which only recomputes totals when this flag is set.
				successOnRetrieve = true;
				selectedItemsListEntity.remove(tI);
				dialog_.cancel();
			}
		});
	}

	/**
	 * Sets up a shared yes/no dialog: No only cancels it, and Yes is returned without a listener
	 * so the caller attaches the action; until it does, Yes does nothing.
	 */
	private Button openConfirmationDialog(final Dialog dialog, String title, String description) {
		dialog.setContentView(R.layout.simple_confirmation_dialog_layout);
		dialog.setTitle(title);
		dialog.setCancelable(true);
		dialog.show();

		TextView tvDescription = (TextView) dialog.findViewById(R.id.tvDescription);
		tvDescription.setText(description);

		final Button btNo = (Button) dialog.findViewById(R.id.btGenericRight);
		btNo.setText(R.string.label_button_no);
		btNo.setOnClickListener(new OnClickListener() {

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
	 * Numpad dialog for typing an entity number; OK starts a load for a new number, while an empty
	 * or already loaded number only shows a toast and keeps the dialog open.
	 */
	private void openAddFromEntityDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.template_numpad_layout);
		dialog.setTitle("Número " + majorEntity);
		dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		dialog.setCancelable(true);
		dialog.show();

		final TextView tvValue = (TextView) dialog.findViewById(R.id.tvValue);
		tvValue.setText("");

		Numpad np = (Numpad) dialog.findViewById(R.id.numpad);
		// The numpad writes its digits into tvValue, which OK reads.
		np.setTv(tvValue);

		TextView description = (TextView) dialog.findViewById(R.id.tvDescription);
		description.setText(majorEntity + ":");

		Button btBack = (Button) dialog.findViewById(R.id.btGenericLeft);
		btBack.setText(getString(R.string.label_button_cancel));

		Button btOk = (Button) dialog.findViewById(R.id.btOk);

		btBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		btOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The typed value is copied into the entity field before validation, so it stays
				// there even when rejected.
				tvFromEntity.setText(tvValue.getText());
				if (!tvFromEntity.getText().toString().equals("")) {
					boolean entityEntryList = false;

					// Duplicate check against the loaded entities. Example: with 5 already in the
					// grid, typing 5 shows the "already informed" toast and no request is made.
					for (TransferItemVO tV : selectedItemsListEntity) {
						Integer entityValue = Integer.parseInt(tvFromEntity.getText().toString());
						if (tV.getEntityId() == entityValue) {
							entityEntryList = true;
						}
					}

					if (!entityEntryList) {
						getAllProductsFromAEntity(Integer.parseInt(tvFromEntity.getText().toString()));
						// This numpad dialog has no dismiss listener; the redraw comes from the
						// progress dialog opened by the load.
						dialog.cancel();
					} else {
						Toast.makeText(getApplicationContext(),
								"Número da(o) " + majorEntity + " já foi informado ", Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(getApplicationContext(),
							"Por favor, digite o número da(o) " + majorEntity, Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	/**
	 * Loads an entity's items on a worker thread. The "2004", "1900" and "2001" responses set the
	 * unavailable, server error and connection error flags. Any other response is parsed as the item
	 * list.
	 */
	private void getAllProductsFromAEntity(final int entityId) {
		final ProgressDialog dialog = ProgressDialog.show(this, "",
				getText(R.string.label_dialog_msgRetrievingProducts), true);
		// Dismissing this progress dialog is what runs onDismiss, so the results of the load must
		// be stored in the fields before the UI thread dismisses it.
		dialog.setOnDismissListener(this);

		Thread backgroundThread = new Thread(new Runnable() {

			// Only these two flags belong to the runnable; the unavailable flag written below is
			// the activity field, so onDismiss can read it.
			boolean isConnectionError = false, isServerError = false;

			@Override
			public void run() {
				GetAllProductsFromAEntity getAllProductsFromAEntity = new GetAllProductsFromAEntity();
				final String response = getAllProductsFromAEntity.processRequest(serverIp, serverPort, databaseName,
						databaseUser, databasePassword, entityId);

				if (response.equals(ResponseCodeConstants.UNAVAILABLE_ENTITY)) {
					isUnavailableEntity = true;
				} else if (response.equals(ResponseCodeConstants.GENERIC_ERROR)) {
					isServerError = true;
				} else if (response.equals(ResponseCodeConstants.CONNECTION_ERROR)) {
					isConnectionError = true;
				} else if (enableOnlyCommand && selectedItemsList.size() > 0
						&& permissionCloseCard != 1) {

					// Merge mode: the newly fetched items come first and the items already loaded
					// follow. Example: entity 5 with 3 items loaded, then entity 8 with 2 items,
					// gives 5 items and grid entries 5 and 8.
					List<TransferItemVO> selectedItemsListAux = new ArrayList<TransferItemVO>();
					selectedItemsListAux.addAll(selectedItemsList);

					selectedItemsList = JSONUtil.deserializeTransferItemList(response, entityId);
					selectedItemsList.addAll(selectedItemsListAux);

					TransferItemVO tIV = new TransferItemVO();
					tIV.setEntityId(entityId);
					tIV.setShortDescription(majorEntity + " " + entityId);
					selectedItemsListEntity.add(tIV);

					successOnRetrieve = true;

				} else {
					// Replace mode: a new entity list holding only this entity and a new item list
					// replace the old ones, so the grid and list need new adapters in onDismiss.
					selectedItemsListEntity = new ArrayList<TransferItemVO>();

					TransferItemVO tIV = new TransferItemVO();
					tIV.setEntityId(entityId);
					tIV.setShortDescription(majorEntity + " " + entityId);
					selectedItemsListEntity.add(tIV);

					selectedItemsList = JSONUtil.deserializeTransferItemList(response, entityId);

					successOnRetrieve = true;

				}

				CheckItemsActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Triggers onDismiss, which handles success and the unavailable case; the
						// dialogs and toasts below are added on top of that.
						dialog.dismiss();
						if (isUnavailableEntity) {
							AlertDialog.Builder builder = new AlertDialog.Builder(CheckItemsActivity.this);
							// The alert is not cancelable, so only its OK button closes it.
							builder.setMessage(majorEntity + " - " + entityId + " LIVRE ").setCancelable(false)
									.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
										}
									});

							AlertDialog alert = builder.create();
							alert.show();
						} else if (isConnectionError) {
							Toast.makeText(
									getApplicationContext(),
									"Não foi possível conectar ao servidor. Verifique as configurações de rede e tente novamente.",
									Toast.LENGTH_LONG).show();
						} else if (isServerError) {
							Toast.makeText(getApplicationContext(), response, Toast.LENGTH_LONG).show();
						}
					}
				});

			}
		});

		backgroundThread.start();
	}

	private void setTvSubtotal(double subtotal, double subTotalProduct, double subTotalService) {
		// Without the service rate the subtotal is the products alone.
		tvSubtotal.setText(decimalFormat.format(cbServiceRate.isChecked() ? subtotal : subTotalProduct).replace(".", ","));
		// Example: 35.5 is formatted as "R$ 35.50" and shown as "R$ 35,50".
		tvSubtotalProduct.setText(decimalFormat.format(subTotalProduct).replace(".", ","));
		tvSubtotalService.setText(decimalFormat.format(subtotalService).replace(".", ","));

	}

	/**
	 * Dispatches clicks from the buttons and checkboxes registered in onCreate by view id.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btAddFromEntity:
			openAddFromEntityDialog();
			break;
		case R.id.btCancel:
			finish();
		case R.id.cbServiceRate:
			setTvSubtotal(subtotal, subtotalProduct, subtotalService);
			break;
		case R.id.btCloseRequest:
			// The close flow reads the first grid entity, so at least one entity must be loaded
			// before it starts.
			if (selectedItemsListEntity.size() > 0) {
				openCloseRequest();
			} else {
				Toast.makeText(this, "Informe um " + majorEntity + " para efetuar o pagamento ", Toast.LENGTH_LONG)
						.show();
			}
			break;
		case R.id.cbCard:
			// Makes the two ordering boxes behave like radio buttons: a click that would uncheck
			// the box is undone by the forced check below, and only a newly checked box clears the
			// other one and sorts.
			if (cbCard.isChecked()) {
				cbHour.setChecked(false);
				sortItems(new TransferItemVO.ComparatorByCard());
			}
			cbCard.setChecked(true);
			break;
		case R.id.cbHour:
			if (cbHour.isChecked()) {
				cbCard.setChecked(false);
				sortItems(new TransferItemVO.ComparatorByHour());
			}
			cbHour.setChecked(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Sorts the shared item list in place; the ArrayAdapter works on that same list object, so
	 * notifying it is enough to redraw.
	 */
	private void sortItems(Comparator<TransferItemVO> comparator) {
		if (itemsListAdpter != null && selectedItemsList != null) {
			Collections.sort(selectedItemsList, comparator);
			itemsListAdpter.notifyDataSetChanged();
		}
	}

	/**
	 * Redraws the screen after the load progress dialog or the removal confirmation closes,
	 * choosing by flags: a successful load or removal rebuilds everything, an unavailable entity
	 * clears the screen unless only-command mode is on, and otherwise just the entity field is
	 * emptied.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {

		// A new adapter is needed because the load may have replaced selectedItemsListEntity with
		// a new list object that the old adapter does not see.
		gridView.setAdapter(new TransferItem(selectedItemsListEntity));

		if (successOnRetrieve) {
			tvNothingItem.setVisibility(View.GONE);
			lvSelectedCards = (ListView) findViewById(R.id.lvSelectedItems);

			// Rebinds to the current selectedItemsList object, which the worker thread may have
			// replaced.
			itemsListAdpter = new CardListAdapter<String>(getApplicationContext(),
					R.layout.check_items_list_layout, selectedItemsList);
			lvSelectedCards.setAdapter(itemsListAdpter);
			// Cleared here so a later dismissal, such as cancelling a removal, does not recompute
			// again.
			successOnRetrieve = false;

			subtotal = 0;
			subtotalProduct = 0;
			subtotalService = 0;

			// Items typed "A", compared without case, count as products and every other type as
			// services; the total adds all prices. Example: product prices 20 and 10 plus a
			// service of 5 give 30, 5 and 35.
			for (TransferItemVO itemVO : selectedItemsList) {

				if (itemVO.getTypeProductService().equalsIgnoreCase("A")) {
					subtotalProduct += itemVO.getPrice();
				} else {
					subtotalService += itemVO.getPrice();
				}
				subtotal += itemVO.getPrice();
			}
			setTvSubtotal(subtotal, subtotalProduct, subtotalService);
			tvQtdTotal.setText("Item(s): " + String.valueOf(selectedItemsList.size()));
		} else if (isUnavailableEntity) {

			isUnavailableEntity = false;
			// In only-command mode the entities and items loaded before the free entity are kept
			// and only the flag is reset.
			if (!enableOnlyCommand) {

				selectedItemsListEntity.removeAll(selectedItemsListEntity);
				tvNothingItem.setVisibility(View.VISIBLE);
				tvFromEntity.setText("");

				if (selectedItemsList != null && selectedItemsList.size() > 0) {
					selectedItemsList.clear();
					// Reached only after a successful load has created the adapter, since the list
					// is non-empty only then.
					itemsListAdpter.notifyDataSetChanged();
				}
				subtotal = 0;
				subtotalProduct = 0;
				subtotalService = 0;

				setTvSubtotal(subtotal, subtotalProduct, subtotalService);
				tvQtdTotal.setText("Item(s): " + String.valueOf(selectedItemsList.size()));
			}

		} else {
			tvFromEntity.setText("");
		}
	}

	/**
	 * Chooses the close path: mode 1 confirms and sends a close request for the first entity;
	 * otherwise the card lookup uses the first entity, or in only-command mode all loaded
	 * entities.
	 */
	private void openCloseRequest() {
		if (!enableOnlyCommand) {
			String entityNumber = String.valueOf(selectedItemsListEntity.get(0).getEntityId());
			if (permissionCloseCard == 1) {
				openCloseConfirmationDialog(entityNumber);
			} else {
				openRequestCardPayment(entityNumber);
			}
		} else {

			if (permissionCloseCard == 1) {
				String entityNumber = String.valueOf(selectedItemsListEntity.get(0).getEntityId());
				openCloseConfirmationDialog(entityNumber);
			} else {
				openRequestCardPaymentOnlyCommand();
			}
		}
	}

	/**
	 * Confirmation for a close request; Yes closes the dialog before starting the request so its
	 * progress dialog is the one shown.
	 */
	private void openCloseConfirmationDialog(final String entityNumber) {
		final Dialog dialog_ = new Dialog(this);
		Button btYes = openConfirmationDialog(dialog_, "Confirmaçao", "Confirma o fechamento do(a) " + majorEntity
				+ " \"" + entityNumber + "\"?");

		btYes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog_.cancel();
				closeRequest(entityNumber);
			}
		});
	}

	private void closeRequest(final String entityNumber) {

		// This progress dialog has no dismiss listener, so the result handling below updates the
		// screen itself instead of going through onDismiss.
		final ProgressDialog dialog = ProgressDialog.show(this, "", "Solicitando fechamento...", true);

		Thread backgroundThread = new Thread(new Runnable() {
			boolean isConnectionError = false, isServerError = false, isUnavailableEntity = false;
			String response;

			@Override
			public void run() {

				CloseRequest closeRequest = new CloseRequest();
				response = closeRequest.processRequest(serverIp, serverPort, databaseName, databaseUser,
						databasePassword, Integer.parseInt(entityNumber), officerVO.getId());

				if (response != null) {
					isServerError = true;
				} else if (ResponseCodeConstants.GENERIC_ERROR.equals(response)) {
					isConnectionError = true;
				} else if (ResponseCodeConstants.UNAVAILABLE_ENTITY.equals(response)) {
					isUnavailableEntity = true;
				}

				CheckItemsActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dialog.dismiss();
						if (isConnectionError) {
							Toast.makeText(
									getApplicationContext(),
									"Não foi possível conectar ao servidor. Verifique as configurações de rede e tente novamente.",
									Toast.LENGTH_LONG).show();
						} else if (isServerError) {
							Toast.makeText(getApplicationContext(), response, Toast.LENGTH_LONG).show();
						} else if (isUnavailableEntity) {
							Toast.makeText(
									getApplicationContext(),
									"Este(a) " + majorEntity
											+ " não possui conta em aberto. Por favor, selecione outro(a) "
											+ majorEntity + ".", Toast.LENGTH_LONG).show();
							// Re-enters the close flow from the start with the entity list
							// unchanged.
							openCloseRequest();
						} else {

							// On success the screen returns to its empty state: no entities, no
							// items, zero totals and the empty-list label shown.
							selectedItemsListEntity.removeAll(selectedItemsListEntity);
							gridView.setAdapter(new TransferItem(selectedItemsListEntity));
							isUnavailableEntity = false;
							tvNothingItem.setVisibility(View.VISIBLE);
							tvFromEntity.setText("");

							if (selectedItemsList != null && selectedItemsList.size() > 0) {
								selectedItemsList.clear();
								itemsListAdpter.notifyDataSetChanged();
							}
							subtotal = 0;
							subtotalProduct = 0;
							subtotalService = 0;

							setTvSubtotal(subtotal, subtotalProduct, subtotalService);
							tvQtdTotal.setText("Item(s): " + String.valueOf(selectedItemsList.size()));

							Toast.makeText(getApplicationContext(), "Solicitação realizada com sucesso",
									Toast.LENGTH_LONG).show();
						}
					}
				});

			}
		});

		backgroundThread.start();

	}

	/**
	 * Looks up the cards for all loaded entities in one request, then on success fetches the
	 * payment conditions, passing the raw card response along.
	 */
	private void openRequestCardPaymentOnlyCommand() {

		final ProgressDialog dialog = ProgressDialog.show(this, "", "Solicitando fechamento...", true);

		Thread backgroundThread = new Thread(new Runnable() {
			String response = "";
			boolean isConnectionError = false, isServerError = false, isUnavailableEntity = false;

			@Override
			public void run() {
				GetCardPayFromEntityOnlyCommand getCardPaymentOnlyCommand = new GetCardPayFromEntityOnlyCommand();
				response = getCardPaymentOnlyCommand.processRequest(serverIp, serverPort, databaseName, databaseUser,
						databasePassword, selectedItemsListEntity);

				if (response.equals(ResponseCodeConstants.GENERIC_ERROR)) {
					isServerError = true;
				} else if (response.equals(ResponseCodeConstants.UNAVAILABLE_ENTITY)) {
					isUnavailableEntity = true;
				} else if (response.equals(ResponseCodeConstants.CONNECTION_ERROR)) {
					isConnectionError = true;
				} else {
					// The parsed list is only used for the emptiness check here; the raw JSON
					// response is what gets passed on.
					listCardPay = JSONUtil.deserializePayCardList(response);
				}

				CheckItemsActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dialog.dismiss();

						if (isConnectionError) {
							Toast.makeText(
									getApplicationContext(),
									"Não foi possível conectar ao servidor. Verifique as configuraçes de rede e tente novamente.",
									Toast.LENGTH_LONG).show();
						} else if (isServerError) {
							Toast.makeText(getApplicationContext(), response, Toast.LENGTH_LONG).show();

						} else if (isUnavailableEntity) {
							Toast.makeText(
									getApplicationContext(),
									"Este(a) " + majorEntity
											+ " não possui conta em aberto. Por favor, selecione outro(a) "
											+ majorEntity + ".", Toast.LENGTH_LONG).show();
						} else if (listCardPay.size() <= 0) {
							Toast.makeText(
									getApplicationContext(),
									"Não foi possível localizar o cartão para Este(a) " + majorEntity
											+ " Por favor, verifique o " + majorEntity + " e tente novamente ",
									Toast.LENGTH_LONG).show();
						} else {
							// Joins the entity ids with ", " for display. Example: entities 5 and
							// 8 give "5, 8".
							String entitys = "";
							boolean multiple = false;

							for (TransferItemVO v : selectedItemsListEntity) {

								if (!multiple) {
									entitys = "" + v.getEntityId();
								} else {
									entitys = entitys + ", " + v.getEntityId();
								}
								multiple = true;
							}

							requestGetAllConditionPaymentOnlyCommand(response, entitys);
						}
					}
				});
			}
		});

		backgroundThread.start();

	}

	/**
	 * Looks up the cards of one entity: none shows a toast, exactly one goes straight to the
	 * payment conditions, and several open SelectCardPayActivity to pick one.
	 */
	private void openRequestCardPayment(final String entityNumber) {

		final ProgressDialog dialog = ProgressDialog.show(this, "", "Solicitando fechamento...", true);

		Thread backgroundThread = new Thread(new Runnable() {
			String response = "";
			boolean isConnectionError = false, isServerError = false, isUnavailableEntity = false;

			@Override
			public void run() {
				GetCardPayFromAEntity getCardPayment = new GetCardPayFromAEntity();
				response = getCardPayment.processRequest(serverIp, serverPort, databaseName, databaseUser,
						databasePassword, Integer.parseInt(entityNumber));

				if (response.equals(ResponseCodeConstants.GENERIC_ERROR)) {
					isServerError = true;
				} else if (response.equals(ResponseCodeConstants.UNAVAILABLE_ENTITY)) {
					isUnavailableEntity = true;
				} else if (response.equals(ResponseCodeConstants.CONNECTION_ERROR)) {
					isConnectionError = true;
				} else {
					listCardPay = JSONUtil.deserializePayCardList(response);
				}

				CheckItemsActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dialog.dismiss();

						if (isConnectionError) {
							Toast.makeText(
									getApplicationContext(),
									"Não foi possível conectar ao servidor. Verifique as configuraçes de rede e tente novamente.",
									Toast.LENGTH_LONG).show();
						} else if (isServerError) {
							Toast.makeText(getApplicationContext(), response, Toast.LENGTH_LONG).show();

						} else if (isUnavailableEntity) {
							Toast.makeText(
									getApplicationContext(),
									"Este(a) " + majorEntity
											+ " não possui conta em aberto. Por favor, selecione outro(a) "
											+ majorEntity + ".", Toast.LENGTH_LONG).show();
						} else if (listCardPay.size() <= 0) {
							Toast.makeText(
									getApplicationContext(),
									"Não foi possível localizar o cartão para Este(a) " + majorEntity
											+ " Por favor, verifique o " + majorEntity + " e tente novamente ",
									Toast.LENGTH_LONG).show();
						} else if (listCardPay.size() == 1) {
							requestGetAllConditionPayment(entityNumber);
						} else {
							openSelectCardPayment(response, entityNumber);

						}
					}
				});
			}
		});

		backgroundThread.start();

	}

	/**
	 * Hands the raw card list JSON, the entity number and the officer to the card selection screen
	 * with request code 200.
	 */
	private void openSelectCardPayment(String listCardGson, String entityNumber) {
		Intent intent = new Intent(this, SelectCardPayActivity.class);
		intent.putExtra("listCardsGson", listCardGson);
		intent.putExtra("majorEntity", entityNumber);
		intent.putExtra("activity", "InitialActivity");
		intent.putExtra("USER", officerVO);
		startActivityForResult(intent, 200);

	}

	/**
	 * Starts the payment screen with the card list re-serialized from listCardPay and the raw
	 * payment conditions JSON; finishing at once means going back from the payment screen does not
	 * return to this one.
	 */
	private void openPaymentCardActivity(String request, String entityNumber) {
		Intent intent = new Intent(this, PaymentCardActivity.class);
		Gson gson = new Gson();
		String payCardSelectGson = gson.toJson(listCardPay);
		intent.putExtra("payCardSelected", payCardSelectGson);
		intent.putExtra("majorEntity", entityNumber);
		intent.putExtra("USER", officerVO);
		intent.putExtra("listConditionsPayment", request);
		intent.putExtra("activity", "CheckItemsActivity");
		startActivityForResult(intent, 200);
		finish();
	}

	/**
	 * Fetches the payment conditions for the single-entity path; an empty or unavailable result
	 * only shows a toast, and any list with entries opens the payment screen.
	 */
	private void requestGetAllConditionPayment(final String entityNumber) {

		final ProgressDialog dialog = ProgressDialog.show(this, "", "Solicitando formas de pagamento...", true);

		Thread backgroundThread = new Thread(new Runnable() {
			String response = "";
			boolean isConnectionError = false, isServerError = false, isUnavailableEntity = false;

			@Override
			public void run() {
				GetAllConditiosPayment getAllConditionsPayment = new GetAllConditiosPayment();
				response = getAllConditionsPayment.processRequest(serverIp, serverPort, databaseName, databaseUser,
						databasePassword);

				if (response.equals(ResponseCodeConstants.GENERIC_ERROR)) {
					isServerError = true;
				} else if (response.equals(ResponseCodeConstants.UNAVAILABLE_ENTITY)) {
					isUnavailableEntity = true;
				} else if (response.equals(ResponseCodeConstants.CONNECTION_ERROR)) {
					isConnectionError = true;
				} else {
					listConditionsPayment = JSONUtil.deserializeConditionPaymentList(response);
				}

				CheckItemsActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dialog.dismiss();

						if (isConnectionError) {
							Toast.makeText(
									getApplicationContext(),
									"Não foi possível conectar ao servidor. Verifique as configurações de rede e tente novamente.",
									Toast.LENGTH_LONG).show();
						} else if (isServerError) {
							Toast.makeText(getApplicationContext(), response, Toast.LENGTH_LONG).show();

						} else if (isUnavailableEntity) {
							// The unavailable code from this service is reported as no payment
							// form found.
							Toast.makeText(getApplicationContext(), "Nenhuma forma de Pagamento foi localizada",
									Toast.LENGTH_LONG).show();
						} else if (listConditionsPayment.size() <= 0) {
							Toast.makeText(
									getApplicationContext(),
									"Não foi possível localizar nenhuma forma de Pagamento tente novamente ",
									Toast.LENGTH_LONG).show();
						} else {
							openPaymentCardActivity(response, entityNumber);
						}
					}
				});
			}
		});

		backgroundThread.start();

	}

	/**
	 * Same payment condition fetch as requestGetAllConditionPayment, but carrying the card JSON
	 * and the joined entity ids for the only-command payment screen.
	 */
	private void requestGetAllConditionPaymentOnlyCommand(final String jsonEntity, final String entityNumber) {

		final ProgressDialog dialog = ProgressDialog.show(this, "", "Solicitando formas de pagamento...", true);

		Thread backgroundThread = new Thread(new Runnable() {
			String response = "";
			boolean isConnectionError = false, isServerError = false, isUnavailableEntity = false;

			@Override
			public void run() {
				GetAllConditiosPayment getAllConditionsPayment = new GetAllConditiosPayment();
				response = getAllConditionsPayment.processRequest(serverIp, serverPort, databaseName, databaseUser,
						databasePassword);

				if (response.equals(ResponseCodeConstants.GENERIC_ERROR)) {
					isServerError = true;
				} else if (response.equals(ResponseCodeConstants.UNAVAILABLE_ENTITY)) {
					isUnavailableEntity = true;
				} else if (response.equals(ResponseCodeConstants.CONNECTION_ERROR)) {
					isConnectionError = true;
				} else {
					listConditionsPayment = JSONUtil.deserializeConditionPaymentList(response);
				}

				CheckItemsActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dialog.dismiss();

						if (isConnectionError) {
							Toast.makeText(
									getApplicationContext(),
									"Não foi possível conectar ao servidor. Verifique as configurações de rede e tente novamente.",
									Toast.LENGTH_LONG).show();
						} else if (isServerError) {
							Toast.makeText(getApplicationContext(), response, Toast.LENGTH_LONG).show();

						} else if (isUnavailableEntity) {
							Toast.makeText(getApplicationContext(), "Nenhuma forma de Pagamento foi localizada",
									Toast.LENGTH_LONG).show();
						} else if (listConditionsPayment.size() <= 0) {
							Toast.makeText(
									getApplicationContext(),
									"Não foi possível localizar nenhuma forma de Pagamento tente novamente ",
									Toast.LENGTH_LONG).show();
						} else {
							openPaymentCardActivityOnlyCommand(jsonEntity, response, entityNumber);
						}
					}
				});
			}
		});

		backgroundThread.start();

	}

	/**
	 * Unlike openPaymentCardActivity, passes the card JSON exactly as the lookup returned it and
	 * the comma-joined entity ids as the entity number.
	 */
	private void openPaymentCardActivityOnlyCommand(String jsonEntity, String request, String entityNumber) {

		Intent intent = new Intent(this, PaymentCardActivity.class);
		intent.putExtra("payCardSelected", jsonEntity);
		intent.putExtra("majorEntity", entityNumber);
		intent.putExtra("USER", officerVO);
		intent.putExtra("listConditionsPayment", request);
		intent.putExtra("activity", "CheckItemsActivity");
		startActivityForResult(intent, 200);
		finish();

	}

	/**
	 * Grid adapter showing each entity's label; it keeps the list given at construction, and
	 * getItem and getItemId return null and 0, so callers index the list themselves.
	 */
	private class TransferItem extends BaseAdapter {

		private List<TransferItemVO> selectedItemsListEntity;

		public TransferItem(List<TransferItemVO> selectedItemsListEntity) {
			this.selectedItemsListEntity = selectedItemsListEntity;
		}

		@Override
		public int getCount() {
			return selectedItemsListEntity.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.grid_layout_check_items, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.lbSelectEntityCheckItems);
			tv.setText(selectedItemsListEntity.get(position).getShortDescription());
			return convertView;
		}

	}

	/**
	 * Item row adapter over a shared list; each row shows the user, the entity card id with the
	 * item description, the quantity times unit price with its total, and the hour.
	 */
	private class CardListAdapter<T> extends ArrayAdapter<TransferItemVO> {

		private int textViewResourceId;
		private TextView tvUsername, tvHour, tvPrice, tvDescription;

		public CardListAdapter(Context context, int textViewResourceId, List<TransferItemVO> cardList) {
			super(context, textViewResourceId, cardList);

			this.textViewResourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TransferItemVO itemVO = getItem(position);

			LinearLayout rowView = null;

			// Recycled rows are reused as they are; new rows are a LinearLayout with the item
			// layout inflated into it.
			if (convertView == null) {

				rowView = new LinearLayout(getContext());
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
				vi.inflate(textViewResourceId, rowView, true);
			} else {
				rowView = (LinearLayout) convertView;
			}

			tvUsername = (TextView) rowView.findViewById(R.id.tvUsername);
			tvUsername.setText(itemVO.getUsername());

			tvDescription = (TextView) rowView.findViewById(R.id.tvDescription);
			tvDescription.setText(minorEntity + " " + itemVO.getCardId() + " - " + itemVO.getShortDescription());

			tvPrice = (TextView) rowView.findViewById(R.id.tvPrice);
			String qty = "";
			// Splits the decimal text of the quantity to decide the format. Example: 2.0 gives "2"
			// and fraction "0", shown as "2"; 1.5 gives fraction "5", shown as "1.50" or "1,50"
			// depending on the locale.
			String[] decimal = Double.toString(itemVO.getQuantity()).split("\\.");

			// whole quantities are shown without decimal places
			if (Long.parseLong(decimal[1]) == 0) {
				qty = decimalFormatInt.format(itemVO.getQuantity());
			} else {
				qty = decimalFormatnoMoney.format(itemVO.getQuantity());
			}

			// Example: quantity 2, unit price 3.5 and price 7 show "2 x 3,50 = 7,00".
			tvPrice.setText(qty + " x " + decimalFormatnoMoney.format(itemVO.getPriceUnit()).replace(".", ",") + " = "
					+ decimalFormatnoMoney.format(itemVO.getPrice()).replace(".", ","));

			tvHour = (TextView) rowView.findViewById(R.id.tvHour);
			tvHour.setText(itemVO.getHour());

			return rowView;

		}

	}

}
