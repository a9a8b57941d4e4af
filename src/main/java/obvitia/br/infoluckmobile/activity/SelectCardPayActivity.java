/*
 * Lets the user tick one or more payment cards from a list handed in by the caller, then fetches
 * payment conditions from the server and passes both on to PaymentCardActivity. onCreate reads the
 * card list (JSON), the entity label and the user from the intent extras and shows each card as a
 * row whose checkbox mirrors the card's included flag. Tapping a row flips that flag. The OK
 * button gathers the flagged cards into listSelectCards and, only if there is at least one, calls
 * requestGetAllConditionPayment. That method queries the server on a background thread and, on a
 * non-empty result, opens the next screen with the selected cards as JSON and the raw server
 * response.
 */
package obvitia.br.infoluckmobile.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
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
import obvitia.br.infoluckserver.service.GetAllConditiosPayment;

import java.util.ArrayList;
import java.util.List;

public class SelectCardPayActivity extends Activity implements View.OnClickListener {

	private Button btBackCardPay, btOk;
	/**
	 * Connection settings, filled from shared preferences in requestGetAllConditionPayment just
	 * before the background thread reads them.
	 */
	private String majorEntity, serverIp, serverPort, databaseName,
			databaseUser, databasePassword;
	TextView tvMajorEntityPayCard;
	TextView tvUserPayCard;
	private OfficerVO officerVO;
	/**
	 * Each card's included flag is the selection state; the row adapter, the row click listener
	 * and onClick all work on this same list instance.
	 */
	private List<PayCardVO> listCards;
	PayCardAdapterListSelect<PayCardVO> payCardAdapterListSelect;
	private SharedPreferences sharedPreferences;

	/**
	 * Rebuilt on every OK press and serialized by openPaymentCardActivity.
	 */
	private List<PayCardVO> listSelectCards = new ArrayList<PayCardVO>();
	/**
	 * Written by the background thread and read afterwards by the UI-thread runnable it posts.
	 */
	private List<ConditionPaymentVO> listConditionsPayment;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hide title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(obvitia.br.infoluckmobile.R.layout.select_card_pay_layout);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Retrieve arguments from bundle
		Bundle bundle = getIntent().getExtras();
		// The caller must supply the extras listCardsGson, majorEntity and USER; officerVO is
		// dereferenced a few lines below to show the user's name.
		String gsonList = bundle.getString("listCardsGson");
		majorEntity = bundle.getString("majorEntity");

		officerVO = (OfficerVO) bundle.getSerializable("USER");

		// De-serialize list of PayCardVO
		listCards = JSONUtil.deserializePayCardList(gsonList);

		this.tvMajorEntityPayCard = (TextView) findViewById(R.id.tvMajorEntityPayCard);
		tvMajorEntityPayCard.setText(majorEntity);

		this.tvUserPayCard = (TextView) findViewById(R.id.tvUserPayCard);
		tvUserPayCard.setText(officerVO.getName());

		btBackCardPay = (Button) findViewById(R.id.btBackCardPay);
		btBackCardPay.setOnClickListener(this);

		btOk = (Button) findViewById(R.id.btOk);
		btOk.setOnClickListener(this);

		// Insert all cards in the listview
		ListView listView = (ListView) findViewById(R.id.lvGenList);

		// The adapter wraps the same listCards object, so a flag changed through listCards appears
		// once notifyDataSetChanged is called.
		payCardAdapterListSelect = new PayCardAdapterListSelect<PayCardVO>(
				getApplicationContext(), R.layout.remark_items_list_layout,
				listCards);

		// assign the list adapter
		listView.setAdapter(payCardAdapterListSelect);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Get the item selected
				PayCardVO selectedCard = listCards.get(position);

				// Toggle the inclusion of the item
				selectedCard.setIncluded(!selectedCard.isIncluded());

				// Render the list again after the change
				payCardAdapterListSelect.notifyDataSetChanged();

			}
		});

	}

	// Make a request to the server to
	// retrieve all payment conditions
	private void requestGetAllConditionPayment() {
		// Settings are read on every request, so a changed server address takes effect on the next
		// OK press.
		sharedPreferences = getSharedPreferences("obvitia_mobile_settings",
				MODE_PRIVATE);

		serverIp = sharedPreferences.getString("server_ip", "999.999.999.999");
		serverPort = sharedPreferences.getString("server_port", "5432");
		databaseName = sharedPreferences.getString("database_name", "");
		databaseUser = sharedPreferences.getString("database_user", "");
		databasePassword = sharedPreferences.getString("database_password", "");

		final ProgressDialog dialog = ProgressDialog.show(this, "",
				"Solicitando formas de pagamento...", true);

		// The network call runs off the main thread; the runnable's flags carry the outcome to the
		// UI runnable posted at the end of run.
		Thread backgroundThread = new Thread(new Runnable() {
			String response = "";
			boolean isConnectionError = false;
			boolean isServerError = false;
			boolean isUnavailableEntity = false;

			public void run() {
				GetAllConditiosPayment getAllConditionsPayment = new GetAllConditiosPayment();
				response = getAllConditionsPayment.processRequest(serverIp,
						serverPort, databaseName, databaseUser, databasePassword);
				// Only the three sentinel codes count as failures; any other response is parsed as
				// a JSON list of payment conditions.
				if (response.equals(ResponseCodeConstants.GENERIC_ERROR)) {
					isServerError = true;
				} else if(response.equals(ResponseCodeConstants.UNAVAILABLE_ENTITY)){
					isUnavailableEntity = true;
				} else if (response.equals(ResponseCodeConstants.CONNECTION_ERROR)) {
					isConnectionError = true;
				} else {
					listConditionsPayment = JSONUtil
							.deserializeConditionPaymentList(response);
				}

				runOnUiThread(new Runnable() {
					public void run() {
						dialog.dismiss();
						if (isConnectionError) {
							Toast.makeText(
									getApplicationContext(),
									"Não foi possível conectar ao servidor. Verifique as configurações de rede e tente novamente.",
									Toast.LENGTH_LONG).show();
						} else if (isServerError) {
							Toast.makeText(
									getApplicationContext(),
									"Erro durante o processamento. Por favor, entre em contato com o fornecedor do aplicativo.",
									Toast.LENGTH_LONG).show();
						} else if(isUnavailableEntity){
							 Toast.makeText(getApplicationContext(),
										 "Nenhuma forma de Pagamento foi localizada",
									       Toast.LENGTH_LONG).show();  
						} else {
							// A response that parses to an empty list gets its own message instead
							// of opening the next screen.
							if(listConditionsPayment.size() <= 0){
								
								Toast.makeText(getApplicationContext(),
										"Não foi possível localizar nenhuma forma de Pagamento tente novamente ",
									       Toast.LENGTH_LONG).show();
								
							} else {
								
								//Open Activity
								openPaymentCardActivity(response);
								
							}
													}

					}
				});
			}

			
		});

		backgroundThread.start();
	}

	/**
	 * request is the payment-conditions JSON; listSelectCards must already hold the ticked cards,
	 * as set by onClick before the request started.
	 */
	private void openPaymentCardActivity(String request) {
		
		Gson gson = new Gson(); 
		String payCardSelectGson = gson.toJson(listSelectCards);
		 
		Intent intent = new Intent(SelectCardPayActivity.this, PaymentCardActivity.class);
		intent.putExtra("payCardSelected", payCardSelectGson); 
		intent.putExtra("USER", officerVO);
		intent.putExtra("listConditionsPayment", request);
		intent.putExtra("activity", "SelectCardActivity");
		intent.putExtra("majorEntity", majorEntity);
		startActivityForResult(intent, 200);
		// Closing this screen right after the launch means pressing back on the next screen does
		// not return here.
		finish();  
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btBackCardPay:

			finish();

			break;
		case R.id.btOk:

			// Get all cards selected
			listSelectCards = new ArrayList<PayCardVO>();
			for (PayCardVO p : listCards) {

				if (p.isIncluded()) {
					listSelectCards.add(p);
				}
			}
			// With no ticked card, no server request is made and only a toast is shown.
			if (listSelectCards.size() > 0) {
				
				// Start flow with payment method 
				requestGetAllConditionPayment();
				
			} else {

				Toast.makeText(this,
						"Selecione um cartão para efetuar o pagamento ",
						Toast.LENGTH_LONG).show();
				
			}

			break;
		}
	}

	/**
	 * Row adapter for the card list: each row shows "CARTÂO" followed by the card id, plus a
	 * checkbox set from isIncluded on every bind.
	 */
	private class PayCardAdapterListSelect<T> extends ArrayAdapter<PayCardVO> {
		private int textViewResourceId;

		private TextView tvDescription;
		private CheckBox cbIsSelected;

		public PayCardAdapterListSelect(Context context, int textViewResourceId,
				List<PayCardVO> itemList) {
			super(context, textViewResourceId, itemList);
			this.textViewResourceId = textViewResourceId;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final PayCardVO payCard = getItem(position);

			LinearLayout rowView;

			// New rows are inflated into a LinearLayout wrapper, which is why a recycled
			// convertView can be cast back to LinearLayout.
			if (convertView == null) {

				rowView = new LinearLayout(getContext());
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(inflater);
				vi.inflate(textViewResourceId, rowView, true);
			} else {
				rowView = (LinearLayout) convertView;
			}
			// These fields hold only the views of the row being bound; each getView call
			// overwrites them.
			this.tvDescription = (TextView) rowView
					.findViewById(R.id.tvDescription);

			this.cbIsSelected = (CheckBox) rowView
					.findViewById(R.id.cbIsSelected);
			this.tvDescription.setText("CARTÂO " + payCard.getIdCard());
			this.cbIsSelected.setChecked(payCard.isIncluded());

			return rowView;
		}

	}

	/**
	 * Grid adapter that labels cells "CARTAO" plus the card id; getItem returns null and getItemId
	 * returns 0, so only getCount and getView carry data.
	 */
	private class PayCardAdapter extends BaseAdapter {

		private List<PayCardVO> listCard;

		public PayCardAdapter(List<PayCardVO> listCard) {
			this.listCard = listCard;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			if (convertView == null) {
				view = getLayoutInflater().inflate(
						R.layout.grid_layout_select_card, null);
			} else {
				view = convertView;
			}

			TextView tv = (TextView) view.findViewById(R.id.labelGridCardPay);

			// The text comes from the outer listCards by position, while the count comes from the
			// list given to the constructor.
			tv.setText("CARTAO " + listCards.get(position).getIdCard());

			return view;
		}

		@Override
		public int getCount() {

			return listCard.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}

	}

}
