/*
 * Shows two transfer buttons and also runs a multi-step dialog flow that requests printing of an
 * entity's bill. onCreate reads server, database and labelling settings from shared preferences
 * into fields and takes the current officer from the launching intent; every later step reads
 * these fields, so they must be loaded first. The item button opens the item transfer screen, and
 * the card button opens the card transfer screen for a result, passing the officer along. The
 * print flow asks for an entity number, then a head count, then a yes/no confirmation, and finally
 * calls PrintRequest on a worker thread, reporting the outcome with a toast.
 */
package obvitia.br.infoluckmobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import obvitia.br.infoluckmobile.R;
import obvitia.br.infoluckmobile.constants.ResponseCodeConstants;
import obvitia.br.infoluckmobile.vo.OfficerVO;
import obvitia.br.infoluckmobile.widget.Numpad;
import obvitia.br.infoluckserver.service.PrintRequest;

public class TransferOptionsActivity extends Activity implements OnClickListener {

	private Button btItemTransfer;
	private Button btCardTransfer;
		
	// Configuration data
	private String serverIp;
	/**
	 * These connection values are passed unchanged to PrintRequest.processRequest.
	 */
	private String serverPort;
	private String databaseName;
	private String databaseUser;
	private String databasePassword;
	/**
	 * When false, onCreate disables the matching button.
	 */
	private boolean isEnableTransferingMinorEntity;
	private boolean isEnableTransferingMajorEntity;
	
	// Preferences data
	private String majorEntity;
	/**
	 * The button labels come from the two entity names, so the screen shows whatever names are
	 * configured.
	 */
	private String minorEntity;
	
	// Passed parameters
	private OfficerVO officerVO;
	
	private SharedPreferences sharedPreferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, or the call
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.transfer_options_layout);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Initialize controls
		btItemTransfer = (Button) findViewById(R.id.btItemTransfer);
		btCardTransfer = (Button) findViewById(R.id.btCardTransfer);

		// Sets the events
		btItemTransfer.setOnClickListener(this);
		btCardTransfer.setOnClickListener(this);
		
		// Load configuration data
		sharedPreferences = getSharedPreferences("obvitia_mobile_settings", MODE_PRIVATE);

		// Defaults apply only when a key has never been saved.
		serverIp = sharedPreferences.getString("server_ip", "999.999.999.999");
		serverPort = sharedPreferences.getString("server_port", "5432");
		databaseName = sharedPreferences.getString("database_name", "");
		databaseUser = sharedPreferences.getString("database_user", "");
		databasePassword = sharedPreferences.getString("database_password", "");
		majorEntity = sharedPreferences.getString("major_entity", "Mesa");
		minorEntity = sharedPreferences.getString("minor_entity", "Cartão");
		isEnableTransferingMajorEntity = sharedPreferences.getBoolean("enable_transfering_major_entity", true);
		isEnableTransferingMinorEntity = sharedPreferences.getBoolean("enable_transfering_minor_entity", true);

		// Sets the buttons text
		btCardTransfer.setText(majorEntity);
		btItemTransfer.setText(minorEntity);
		
		// If transfering major entity isn't enabled...
		if (!isEnableTransferingMajorEntity) {
	        btCardTransfer.setEnabled(false);
	        // Alpha 80 out of 255 fades the disabled button so it looks inactive as well as being
	        // unclickable.
	        btCardTransfer.getBackground().setAlpha(80);
		}
		
		// If transfering minor entity isn't enabled...
		if (!isEnableTransferingMinorEntity) {
	        btItemTransfer.setEnabled(false);
	        btItemTransfer.getBackground().setAlpha(80);
		}
		
        // Get parameter
        Bundle extras = getIntent().getExtras();
        
        // The intent must carry an OfficerVO under "USER", because getExtras returns null when no
        // extras were put. The stored officer is forwarded to card transfer, and its id is sent
        // with print requests.
        officerVO = (OfficerVO) extras.getSerializable("USER");

	}

	@Override
	public void onClick(View v)
	{
		// Any view id other than the two buttons is ignored.
		switch (v.getId())
		{
			case R.id.btItemTransfer:
			{
				startsTransferItemActivity();
				break;
			}
	
			case R.id.btCardTransfer:
			{
				startsTransferCardActivity();
				break;
			}
		}
	}
	
	/**
	 * Starts the item transfer activity
	 */
	private void startsTransferItemActivity()
	{
		// Unlike card transfer, this activity is started without the officer extra and without
		// waiting for a result.
		Intent intent = new Intent(this, TransferItemActivity.class);
		startActivity(intent);
	}

	/**
	 * Starts the card transfer activity, passing the current user
	 */
	private void startsTransferCardActivity()
	{
		Intent intent = new Intent(this, TransferCardActivity.class);
		intent.putExtra("USER", officerVO);
		// The activity is started for a result with request code 200.
		startActivityForResult(intent, 200);
	}

	/**
	 * This is step one of the print flow: a numpad dialog whose digits go into tvValue, cleared
	 * first so no earlier input shows.
	 */
	private void openPrintRequest() 
	{
		final Dialog dialog = new Dialog(this);
		
		dialog.setContentView(R.layout.template_numpad_layout);
		dialog.setTitle(R.string.label_dialog_print);
		dialog.setCancelable(true);
		dialog.show();
		
		final TextView tvCode = (TextView) dialog.findViewById(R.id.tvValue);
		tvCode.setText("");
		
		Numpad np = (Numpad) dialog.findViewById(R.id.numpad);
		np.setTv(tvCode);
		
		TextView description = (TextView) dialog.findViewById(R.id.tvDescription);
		description.setText(getString(R.string.label_dialog_entity));
		
		Button btOk = (Button) dialog.findViewById(R.id.btOk);		
		Button btBack = (Button) dialog.findViewById(R.id.btGenericLeft);
		btBack.setText(R.string.label_button_cancel);
		btBack.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				dialog.cancel();
			}
		});
		
		btOk.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				String entityNumber = tvCode.getText().toString();
				
				// An empty entry keeps the dialog open and shows a hint toast, so step two always
				// receives a non-empty number.
				if (entityNumber == null || entityNumber.length() == 0) {
					Toast.makeText(getApplicationContext(), "Por favor, entre com o número da mesa.", Toast.LENGTH_LONG).show();
				} else {
					// The dialog is closed before the next one opens, so only one numpad is on
					// screen at a time.
					dialog.cancel();
					openTotalPeoplesForPrintRequest(entityNumber);					
				}
			}
		});
	}
	
	/**
	 * This is step two: it asks for the number of people, keeping the entity number from step one
	 * in a final parameter for the handlers below.
	 */
	private void openTotalPeoplesForPrintRequest(final String entityNumber) 
	{
		final Dialog dialog = new Dialog(this);
		
		dialog.setContentView(R.layout.template_numpad_layout);
		dialog.setTitle(R.string.label_dialog_totalPeoples);
		dialog.setCancelable(true);
		dialog.show();
		
		final TextView tvCode = (TextView) dialog.findViewById(R.id.tvValue);
		tvCode.setText("");
		
		Numpad np = (Numpad) dialog.findViewById(R.id.numpad);
		np.setTv(tvCode);
		
		TextView description = (TextView) dialog.findViewById(R.id.tvDescription);
		description.setText(getString(R.string.label_dialog_quantity));
		
		Button btOk = (Button) dialog.findViewById(R.id.btOk);
		
		Button btBack = (Button) dialog.findViewById(R.id.btGenericLeft);
		btBack.setText(R.string.label_button_back);
		btBack.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				dialog.cancel();
				// Back rebuilds step one with an empty field, so the entity number typed earlier
				// is discarded.
				openPrintRequest();
			}
		});
		
		btOk.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				String totalPleoples = tvCode.getText().toString();
				
				if (totalPleoples == null || totalPleoples.length() == 0) {
					Toast.makeText(getApplicationContext(), "Por favor, entre com a quantidade de pessoas.", Toast.LENGTH_LONG).show();
				} else {
					// Only the exact text "0" is rejected here; the field is then cleared so the
					// user can type again without leaving the dialog.
					if (totalPleoples.equals("0")) {
						Toast.makeText(getApplicationContext(), "Por favor, entre com um número diferente de \"0\".", Toast.LENGTH_LONG).show();
						tvCode.setText("");
					} else {
						dialog.cancel();
						
						openPrintConfirmationDialog(entityNumber, totalPleoples);
					}
				}
			}
		});
	}

	/**
	 * This is step three. The No button is wired inside openConfirmationDialog, and only Yes is
	 * wired here, so the request starts only on confirmation.
	 */
	private void openPrintConfirmationDialog(final String entityNumber, final String totalPeoples)
	{
		final Dialog confirmationDialog = new Dialog(this);
		
		Button btYes = openConfirmationDialog(confirmationDialog, "Confirmação", "Confirma a impressão da conta da mesa \"" + entityNumber + "\"?");
		
		btYes.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				confirmationDialog.cancel();
				printRequest(entityNumber, totalPeoples);
			}
		});
	}
	
	private void printRequest(final String entityNumber, final String totalPeoples)
	{
		// An indeterminate progress dialog stays up until the UI runnable below dismisses it.
		final ProgressDialog dialog = ProgressDialog.show(TransferOptionsActivity.this, "", "Solicitando impressão...", true);
		
		// The request runs off the UI thread, and the result is reported back through
		// runOnUiThread.
		Thread backgroundThreat = new Thread(new Runnable() {
			// These flags belong to the outer Runnable. They are set on the worker thread and then
			// read by the inner UI runnable, which is created after they are set.
			boolean isConnectionError = false;
			boolean isServerError = false;
			boolean isUnavailableEntity = false;
			
			public void run() {
				PrintRequest printRequest = new PrintRequest();
				// Both strings are parsed to int here; the numpad input reaches this point
				// non-empty and is not "0" for the head count.
				String response = printRequest.processRequest(serverIp, serverPort, databaseName, databaseUser, databasePassword,
						Integer.parseInt(entityNumber), Integer.parseInt(totalPeoples), officerVO.getId());
				
				// Identifies the entity is unavailable
				if (response.equals(ResponseCodeConstants.UNAVAILABLE_ENTITY))
					isUnavailableEntity = true;
				
				// Identifies server error
				if (response.equals(ResponseCodeConstants.GENERIC_ERROR)) {
					isServerError = true;
				} else if (response.equals(ResponseCodeConstants.CONNECTION_ERROR)) {
					isConnectionError = true;
				}				
				
				// Updates the UI thread
				runOnUiThread(new Runnable() {
					public void run() {
						// Closes the dialog
						dialog.dismiss();

						// Identifies connection error
						if (isConnectionError) {
							Toast.makeText(getApplicationContext(),
									"Não foi possível conectar ao servidor. Verifique as configurações de rede e tente novamente.", Toast.LENGTH_LONG).show();
							return;
						}
						
						// Identifies server error
						if (isServerError) {
							Toast.makeText(getApplicationContext(),
									"Erro durante solicitação de impressão de conta. Por favor, entre em contato com o fornecedor do aplicativo.", Toast.LENGTH_LONG).show();
							return;
						}
						
						// Identifies the entity is unavailable
						if (isUnavailableEntity) {
							Toast.makeText(getApplicationContext(), 
								"Esta mesa não possui conta em aberto. Por favor, selecione outra mesa.", Toast.LENGTH_LONG).show();
							
							// The flow restarts at step one so the user can pick another entity.
							openPrintRequest();
							return;
						}
						
						Toast.makeText(getApplicationContext(), "Solicitação realizada com sucesso!", Toast.LENGTH_LONG).show();
					}
				});
			}
		});
		backgroundThreat.start();
	}

	/**
	 * This sets up and shows the dialog and wires No to cancel it. It returns the Yes button with
	 * no listener, so the caller must attach the action.
	 */
	private Button openConfirmationDialog(final Dialog dialog, String title, String description)
	{
		dialog.setContentView(R.layout.simple_confirmation_dialog_layout);
		dialog.setTitle(title);
		dialog.setCancelable(true);
		dialog.show();
						
		TextView tvDescription = (TextView) dialog.findViewById(R.id.tvDescription);
		tvDescription.setText(description);

		Button btNo = (Button) dialog.findViewById(R.id.btGenericRight);
		btNo.setText(R.string.label_button_no);
		btNo.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				dialog.cancel();
			}
		});

		Button btYes = (Button) dialog.findViewById(R.id.btGenericLeft);
		btYes.setText(R.string.label_button_yes);
		
		return btYes;
	}
}
