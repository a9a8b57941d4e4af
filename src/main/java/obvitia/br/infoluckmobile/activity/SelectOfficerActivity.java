/*
 * Shows the officers fetched from the server and returns the one tapped to the calling activity.
 * onCreate reads connection settings from shared preferences and calls getAllOfficers, which
 * queries the server on a background thread and records the outcome in flags. Back on the UI
 * thread it dismisses the progress dialog and shows a toast for each failure. That dismissal fires
 * onDismiss, which fills the list view only when the fetch succeeded. onItemClick then returns the
 * chosen OfficerVO under "USER" and finishes.
 */
package obvitia.br.infoluckmobile.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import obvitia.br.infoluckmobile.R;
import obvitia.br.infoluckmobile.constants.ResponseCodeConstants;
import obvitia.br.infoluckmobile.constants.SettingsConstants;
import obvitia.br.infoluckmobile.util.JSONUtil;
import obvitia.br.infoluckmobile.vo.OfficerVO;
import obvitia.br.infoluckserver.service.GetAllOfficers;

import java.util.List;

public class SelectOfficerActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		DialogInterface.OnDismissListener {

	private Button btCancel;
	private String serverIp, serverPort, databaseName, databaseUser,
			databasePassword;
	private ListView lvOfficers;
	private List<OfficerVO> officerList;
	private SharedPreferences sharedPreferences;

	/**
	 * Both flags are set on the background thread and read on the UI thread after the dialog is
	 * dismissed; successOnRetrieve gates onDismiss.
	 */
	private boolean isNoOfficerFound = false;
	private boolean successOnRetrieve = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hide title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_officer_layout);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		btCancel = (Button) findViewById(R.id.btCancel);
		btCancel.setOnClickListener(this);

		sharedPreferences = this.getSharedPreferences(
				"obvitia_mobile_settings", MODE_PRIVATE);
		serverIp = sharedPreferences.getString("server_ip", "999.999.999.999");
		serverPort = sharedPreferences.getString("server_port", "5432");
		databaseName = sharedPreferences.getString("database_name", "kanguru");
		databaseUser = sharedPreferences.getString("database_user", "");
		databasePassword = sharedPreferences.getString("database_password", "");

		// Retrieve all officers from the server when the activity
		// is created
		getAllOfficers();
	}

	@Override
	public void onClick(View v) {

		// btCancel is the only view given this listener; finishing without setResult leaves the
		// caller with RESULT_CANCELED.
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Get the officer selected. The list may be filtered, so the officer is found by the name
		// shown at this position.
		OfficerVO officerVO = officerList.get(position);
		// Matches the displayed name, because position refers to the filtered rows. Example:
		// officers [X, Y], filter leaves only Y at position 0; get(0) gives X, and the loop
		// replaces it with Y. With duplicate names, the first match wins.
		for (OfficerVO officer : officerList) {
			if (officer.getName().equals(parent.getItemAtPosition(position))) {
				officerVO = officer;
				break;
			}
		}

		// Send to the caller activity the officer selected
		Intent intent = new Intent();
		intent.putExtra("USER", officerVO);
		setResult(SettingsConstants.RESULT_CODE_USER, intent);

		Toast.makeText(getApplicationContext(),
				"Usuário " + "\"" + officerVO.getName() + "\"" + " selecionado.",
				Toast.LENGTH_SHORT).show();

		finish();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs on every dismissal, failures included; the flag keeps the list from being built
		// from an unset officerList.
		if (successOnRetrieve) {

			// Names are copied in list order, so unfiltered positions line up with officerList.
			String[] officers = new String[officerList.size()];

			for (int i = 0; i < officerList.size(); i++) {
				officers[i] = officerList.get(i).getName();
			}

			lvOfficers = (ListView) findViewById(R.id.lvOfficers);
			lvOfficers.setAdapter(new ArrayAdapter<String>(this,
					R.layout.generic_select_item_list_layout,
					R.id.tvDescription, officers));
			// Typing filters the rows by name, which is why onItemClick looks the officer up by
			// name.
			lvOfficers.setTextFilterEnabled(true);
			lvOfficers.setOnItemClickListener(this);

		}
	}

	private void getAllOfficers() {
		final ProgressDialog dialog = ProgressDialog.show(this, "",
				this.getText(R.string.label_dialog_msgRetrievingOfficers), true);

		// Registered before the thread starts, so the dismiss posted by the thread always reaches
		// onDismiss.
		dialog.setOnDismissListener(this);

		Thread backgroundThread = new Thread(new Runnable() {
			boolean isConnectionError = false;
			boolean isServerError = false;

			public void run() {
				// Call GetAllOfficers to get all officers from server
				GetAllOfficers getAllOfficers = new GetAllOfficers();
				String response = getAllOfficers.processRequest(serverIp, serverPort,
						databaseName, databaseUser, databasePassword);

				if (response.equals(ResponseCodeConstants.NO_OFFICER_FOUND)) {
					// There is no officer registered in the server
					isNoOfficerFound = true; 
				} else if (response.equals(ResponseCodeConstants.GENERIC_ERROR)) {
					// Server error

					isServerError = true;
				} else if (response.equals(ResponseCodeConstants.CONNECTION_ERROR)) {
					// Connection error
					isConnectionError = true;
				} else {

					// De-serialize list of officers
					officerList = JSONUtil.deserializeOfficerList(response);

					successOnRetrieve = true;
					
				}

				// Call UI thread to show the result
				runOnUiThread(new Runnable() {
					public void run() {
						// Close progress dialog
						dialog.dismiss();
						// Only a connection error closes the screen; "no officer" and server
						// errors leave it open with an empty list.
						if (isNoOfficerFound) {
							Toast.makeText(getApplicationContext(),
									"Nenhum usuário cadastrado.",
									Toast.LENGTH_LONG).show();
						} else if (isConnectionError) {

							Toast.makeText(
									getApplicationContext(),
									"Não foi possível conectar ao servidor. Verifique as configurações de rede e tente novamente.",
									Toast.LENGTH_LONG).show();

							finish();
						} else if (isServerError) {
							Toast.makeText(
									getApplicationContext(),
									"Erro durante processamento da lista de usuários. Por favor, entre em contato com o fornecedor do aplicativo.",
									Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});

		backgroundThread.start();
	}
}
