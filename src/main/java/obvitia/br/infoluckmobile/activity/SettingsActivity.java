/*
 * Lets a user view and edit connection and display settings kept in a private SharedPreferences
 * file, then hands the chosen officer back to the caller. onCreate binds the widgets and fills
 * them through loadPreferences; the save button runs savePreferences, which validates the form,
 * commits every value and stores the officer as an "id:name" string. A scanned QR code fills the
 * connection fields, then a background thread fetches server settings, saves them and fetches the
 * officer list to pick the officer whose id the code carried. Network work (connection test,
 * settings and officer download, app update) runs on plain threads that report back through
 * runOnUiThread while a progress dialog is shown.
 */
package obvitia.br.infoluckmobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import obvitia.br.infoluckmobile.R;
import obvitia.br.infoluckmobile.constants.ResponseCodeConstants;
import obvitia.br.infoluckmobile.constants.SettingsConstants;
import obvitia.br.infoluckmobile.exception.SaveExceptionUtil;
import obvitia.br.infoluckmobile.util.JSONUtil;
import obvitia.br.infoluckmobile.vo.OfficerVO;
import obvitia.br.infoluckmobile.vo.Settings;
import obvitia.br.infoluckserver.dao.DatabaseHelper;
import obvitia.br.infoluckserver.service.GetAllOfficers;
import obvitia.br.infoluckserver.service.TestConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * Settings screen that edits the values kept in the "obvitia_mobile_settings" preferences. Saving
 * finishes with result code 200 and the selected officer in the "USER" extra.
 */
public class SettingsActivity extends Activity implements OnClickListener {

	private Button btSaveConfig;
	private Button btOpenQRCode;
	private Button btMyMacAddress;
	private Button btUpdateApp;
	private Button btSelectOfficer;
	private Button btTestConnection;
	
	private EditText etServerIp;
	private EditText etServerPort;
	private EditText etDatabaseName;
	private EditText etDatabaseUser;
	private EditText etDatabasePassword;
	private EditText etMinorEntity;
	private EditText etMajorEntity;
	private EditText etServiceRate;
	private EditText etFontGroupSize;
	
	private CheckBox cbMedium;
	private CheckBox cbHigh;
	private CheckBox cbHasCard;
	private CheckBox cbShowPeopleQuantity;
	private CheckBox cbPerformsWithCode;
	private CheckBox cbEnableTransferingMajorEntity;
	private CheckBox cbEnableItemList;
	private CheckBox cbEnableGroupList;
	private CheckBox cbSelectCardToSend;
	
	private TextView tvUsername;
	private LinearLayout llUserInfo;
	private LinearLayout llManagerOptions;
	
	/**
	 * Same preferences file that savePreferences and saveUserToPreferences reopen by name, so
	 * reads here see their commits.
	 */
	private SharedPreferences sharedPreferences;
	/**
	 * Officer currently shown in llUserInfo and returned in the "USER" extra on save; it is null
	 * until one comes from stored preferences, SelectOfficerActivity or loadOfficer.
	 */
	private OfficerVO officerVO;
	
	/**
	 * Fields rather than locals of the loadOfficer runnable, so a value set by one load stays set
	 * for any later load on the same activity.
	 */
	private boolean isNoOfficerFound = false;
	private List<OfficerVO> officerList;
	private boolean successOnRetrieve = false;
	
	/**
	 * Officer id taken from the sixth QR field by loadSettings' worker thread; loadOfficer later
	 * matches the downloaded list against it.
	 */
	private int userId;
	
	// Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_layout);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		sharedPreferences = getSharedPreferences("obvitia_mobile_settings", MODE_PRIVATE);
		
		btSaveConfig = (Button) findViewById(R.id.btSaveConfig);
		btSaveConfig.setOnClickListener(this);
		
		btSelectOfficer = (Button) findViewById(R.id.btSelectOfficer);
		btSelectOfficer.setOnClickListener(this);
		
		btTestConnection = (Button) findViewById(R.id.btTestConnection);
		btTestConnection.setOnClickListener(this);
		
		btOpenQRCode = (Button) findViewById(R.id.btOpenQRCode);
		btOpenQRCode.setOnClickListener(this);
		
		btMyMacAddress = (Button) findViewById(R.id.btMyMacAddress);
		btMyMacAddress.setOnClickListener(this);
		
		btUpdateApp = (Button) findViewById(R.id.btUpdateApp);
		btUpdateApp.setOnClickListener(this);
		
		etServerIp = (EditText) findViewById(R.id.etServerIp);
		etServerPort = (EditText) findViewById(R.id.etServerPort);
		etDatabaseName = (EditText) findViewById(R.id.etDatabaseName);
		etDatabaseUser = (EditText) findViewById(R.id.etDatabaseUser);
		etDatabasePassword = (EditText) findViewById(R.id.etDatabasePassword);
		etServerPort.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		etServiceRate = (EditText) findViewById(R.id.etServiceRate);
		etServiceRate.setInputType(InputType.TYPE_CLASS_NUMBER);
		etMajorEntity = (EditText) findViewById(R.id.etMajorEntity);
		etMinorEntity = (EditText) findViewById(R.id.etMinorEntity);
		etFontGroupSize = (EditText) findViewById(R.id.etFontGroupSize);
		etFontGroupSize.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		cbMedium = (CheckBox) findViewById(R.id.cbMedium);
		cbMedium.setOnClickListener(this);
		
		cbHigh = (CheckBox) findViewById(R.id.cbHigh);
		cbHigh.setOnClickListener(this);
		
		cbHasCard = (CheckBox) findViewById(R.id.cbHasCard);
		cbHasCard.setOnClickListener(this);
		
		cbShowPeopleQuantity = (CheckBox) findViewById(R.id.cbShowPeopleQuantity);
		cbShowPeopleQuantity.setOnClickListener(this);
		
		cbPerformsWithCode = (CheckBox) findViewById(R.id.cbPerformsWithCode);
		cbPerformsWithCode.setOnClickListener(this);
		
		cbEnableTransferingMajorEntity = (CheckBox) findViewById(R.id.cbEnableTransferingMajorEntity);
		cbEnableTransferingMajorEntity.setOnClickListener(this);
		
		cbEnableItemList = (CheckBox) findViewById(R.id.cbEnableItemList);
		cbEnableItemList.setOnClickListener(this);
		
		cbEnableGroupList = (CheckBox) findViewById(R.id.cbEnableGroupList);
		cbEnableGroupList.setOnClickListener(this);
		
		cbSelectCardToSend = (CheckBox) findViewById(R.id.cbSelectCardToSend);
		cbSelectCardToSend.setOnClickListener(this);
		
		tvUsername = (TextView) findViewById(R.id.tvUsername);
		llUserInfo = (LinearLayout) findViewById(R.id.llUserInfo);
		llUserInfo.setVisibility(View.GONE);
		llManagerOptions = (LinearLayout) findViewById(R.id.llManagerOptions);
		
		// The launching intent has to carry extras, because getExtras() is dereferenced directly;
		// a missing "isManager" key reads as false and hides the manager section.
		boolean isManager = getIntent().getExtras().getBoolean("isManager");
		if(!isManager) {
			llManagerOptions.setVisibility(View.GONE);
		}
		
		// Runs after every widget is bound, because it writes into all of them and into
		// llUserInfo.
		loadPreferences();
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	private void loadPreferences() {
		etServerIp.setText(sharedPreferences.getString("server_ip", ""));
		// Each default here applies only when the key has never been saved; port and service rate
		// are kept as a string and an int respectively, matching how savePreferences writes them.
		etServerPort.setText(sharedPreferences.getString("server_port", "5432"));
		etDatabaseName.setText(sharedPreferences.getString("database_name", ""));
		etDatabaseUser.setText(sharedPreferences.getString("database_user", "postgres"));
		etDatabasePassword.setText(sharedPreferences.getString("database_password", "DB_PASSWORD_PLACEHOLDER"));
		
		etServiceRate.setText(String.valueOf(sharedPreferences.getInt("service_rate", 10)));
		etMajorEntity.setText(sharedPreferences.getString("major_entity", "Mesa")); 
		etMinorEntity.setText(sharedPreferences.getString("minor_entity", "Cartão"));
		etFontGroupSize.setText(String.valueOf(sharedPreferences.getInt("font_group_size", 10)));
		
		// The defaults start with medium checked and high unchecked, the same exclusive pair that
		// onClick maintains.
		cbMedium.setChecked(sharedPreferences.getBoolean("medium", true));
		cbHigh.setChecked(sharedPreferences.getBoolean("high", false));
		cbPerformsWithCode.setChecked(sharedPreferences.getBoolean("performs_with_code", true));
		cbEnableItemList.setChecked(sharedPreferences.getBoolean("enable_item_list", false));
		cbEnableGroupList.setChecked(sharedPreferences.getBoolean("enable_group_list", false));
		cbHasCard.setChecked(sharedPreferences.getBoolean("has_card", false));
		cbShowPeopleQuantity.setChecked(sharedPreferences.getBoolean("show_people_quantity", false));
		cbEnableTransferingMajorEntity.setChecked(sharedPreferences.getBoolean("enable_transfering_major_entity", true));
		cbSelectCardToSend.setChecked(sharedPreferences.getBoolean("select_card_to_send", true));
		
		// The officer is stored as "id:name", so "12:Ana" yields id 12 and name "Ana"; only the
		// text between the first and second colon becomes the name.
		String user = sharedPreferences.getString("user", null);
		if(user != null) {
			officerVO = new OfficerVO();
			officerVO.setId(Integer.parseInt(user.split(":")[0]));
			officerVO.setName(user.split(":")[1]);
			tvUsername.setText(officerVO.getName());
			llUserInfo.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Verifies the input and saves the settings if input is valid
	 */
	private boolean savePreferences() {
		
		// get the input from EditText
		String serverIp = etServerIp.getText().toString();
		// Checks run in form order and stop at the first failure, so only one toast appears and
		// nothing is written unless every check passes.
		if(serverIp.equals("")) {
			Toast.makeText(getApplicationContext(), "Por favor, digite o IP ou o nome do servidor.", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		// validate the server port
		int serverPort = etServerPort.getText().toString().equals("") ? 0 : Integer.parseInt(etServerPort.getText().toString());
		if(serverPort < 1 || serverPort > 65535) {
			Toast.makeText(getApplicationContext(), "Por favor, digite uma porta válida (1 - 65535).", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		// validate the database name
		String databaseName = etDatabaseName.getText().toString();
		if(databaseName.equals("")) {
			Toast.makeText(getApplicationContext(), "Por favor, digite o nome do banco de dados.", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		// validate the database user
		String databaseUser = etDatabaseUser.getText().toString();
		if(databaseUser.equals("")) {
			Toast.makeText(getApplicationContext(), "Por favor, digite o usuário do banco de dados.", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		// validate the database password
		String databasePassword = etDatabasePassword.getText().toString();
		if(databasePassword.equals("")) {
			Toast.makeText(getApplicationContext(), "Por favor, digite a senha do banco de dados.", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		// validate the service rate value
		int serviceRate = etServiceRate.getText().toString().equals("") ? -1 : Integer.parseInt(etServiceRate.getText().toString());
		if(serviceRate < 0 || serviceRate > 100) {
			Toast.makeText(getApplicationContext(), "Por favor, digite uma taxa de serviço válida (0 - 100).", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		// The font group size is parsed but not range-checked. An empty field keeps the stored size.
		int fontGroupSize = etFontGroupSize.getText().toString().equals("") ? sharedPreferences.getInt("font_group_size", 10) : Integer.parseInt(etFontGroupSize.getText().toString());
		
		// if the input is valid, save the new input settings
		SharedPreferences sharedPreferences = getSharedPreferences("obvitia_mobile_settings", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Server, database name and user are trimmed and lower-cased before storage, while the
		// password is only trimmed and the entity labels are stored exactly as typed.
		editor.putString("server_ip", serverIp.trim().toLowerCase());
		editor.putString("server_port", String.valueOf(serverPort).trim());
		editor.putString("database_name", databaseName.trim().toLowerCase());
		editor.putString("database_user", databaseUser.trim().toLowerCase());
		editor.putString("database_password", databasePassword.trim());
		editor.putString("major_entity", etMajorEntity.getText().toString());
		editor.putString("minor_entity", etMinorEntity.getText().toString());
		editor.putInt("service_rate", serviceRate);
		editor.putInt("font_group_size", fontGroupSize);
		editor.putBoolean("has_card", cbHasCard.isChecked());
		editor.putBoolean("show_people_quantity", cbShowPeopleQuantity.isChecked());
		editor.putBoolean("medium", cbMedium.isChecked());
		editor.putBoolean("high", cbHigh.isChecked());
		editor.putBoolean("performs_with_code", cbPerformsWithCode.isChecked());
		editor.putBoolean("enable_transfering_major_entity", cbEnableTransferingMajorEntity.isChecked());
		editor.putBoolean("enable_item_list", cbEnableItemList.isChecked());
		editor.putBoolean("enable_group_list", cbEnableGroupList.isChecked());
		editor.putBoolean("select_card_to_send", cbSelectCardToSend.isChecked());
		// commit writes synchronously, so callers that read the file right after this returns see
		// the new values.
		editor.commit();
		// The officer is written by a separate commit, which leaves the settings saved even when
		// no officer is set.
		saveUserToPreferences();
		
		return true;
	}

	private void saveUserToPreferences() {
		SharedPreferences sharedPreferences = getSharedPreferences("obvitia_mobile_settings", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// With no officer, nothing is put and the commit leaves any stored "user" untouched.
		if(officerVO != null) {
			String user = officerVO.getId() + ":" + officerVO.getName();
			editor.putString("user", user);
			// A missing close-card flag is stored as 0.
			editor.putInt("enable_close_card", officerVO.getCloseCard() != null ? officerVO.getCloseCard() : 0);
		}
		editor.commit();
	}
	
	/**
	 * Handles clicks on the buttons and check boxes
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btSaveConfig:
				// The result is set and the screen closed only when validation passed; on failure
				// the toast from savePreferences is left on screen and the activity stays open.
				if(savePreferences()) {
					Intent intent = new Intent();
					// officerVO may still be null here, and the extra then carries null.
					intent.putExtra("USER", officerVO);
					setResult(SettingsConstants.RESULT_CODE_USER, intent);
					Toast.makeText(getApplicationContext(), "Configurações salvas com sucesso!", Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
			case R.id.btSelectOfficer:
				startsSelectOfficerActivity();
				break;
			case R.id.btTestConnection:
				testConnection();
				break;
			case R.id.btMyMacAddress:
				showMacAddress();
				break;
			case R.id.btOpenQRCode:
				QrCodeActivity.initiateScan(this);
				break;
			case R.id.btUpdateApp:
				final Dialog dialog = new Dialog(this);
				// The helper shows the dialog and wires only "No"; "Yes" is returned so each
				// caller can attach its own action.
				Button btYes = openConfirmationDialog(dialog, "Confirmação", "Deseja atualizar para a última versão disponível?");
				btYes.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog is closed before the download starts so the progress dialog
						// from updateApp is not hidden behind it.
						dialog.cancel();
						updateApp();	
					}
				});
				break;
			// The click has already toggled the box; if it became checked the other box is
			// cleared, and forcing it back to checked means clicking a checked box cannot leave
			// both unchecked.
			case R.id.cbMedium:
				if(cbMedium.isChecked()) {
					cbHigh.setChecked(false);
				}
				cbMedium.setChecked(true);
				break;
			case R.id.cbHigh:
				if(cbHigh.isChecked()) {
					cbMedium.setChecked(false);
				}
				cbHigh.setChecked(true);
				break;
		}
	}
	
	private Button openConfirmationDialog(final Dialog dialog, String title, String description) {
		dialog.setContentView(R.layout.simple_confirmation_dialog_layout);
		dialog.setTitle(title);
		dialog.setCancelable(true);
		// The dialog is shown before its children are looked up, after its content view has been
		// set from the layout.
		dialog.show();
		
		TextView tvDescription = (TextView) dialog.findViewById(R.id.tvDescription);
		tvDescription.setText(description);
		
		Button btNo = (Button) dialog.findViewById(R.id.btGenericRight);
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
	
	private void updateApp() {
		// The progress dialog is created on the UI thread and dismissed from the worker through
		// runOnUiThread once the download either ends or fails.
		final ProgressDialog dialog = ProgressDialog.show(SettingsActivity.this, "", "Baixando úlltima versão...", true);
		Thread backgroundThread = new Thread(new Runnable() {
			// Stays null on a successful download, which tells the UI step to show no toast.
			String message = null;
			@Override
			public void run() {
				try {
					URL url = new URL("http://updates.example/download/obvitia-mobile.apk");
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					connection.setDoOutput(true);
					connection.connect();
					
					// The package is written under obvitia_mobile/app on external storage,
					// creating the folders on first use; a later download overwrites the same
					// obvitia-mobile.apk.
					File file = new File(Environment.getExternalStorageDirectory().getPath() + "/obvitia_mobile/app");
					if (!file.exists()) {
						file.mkdirs();
					}
					
					File outputFile = new File(file, "obvitia-mobile.apk");
					FileOutputStream fos = new FileOutputStream(outputFile);
					
					InputStream is = connection.getInputStream();
					// The response is copied 1024 bytes at a time; read returns -1 at end of
					// stream, which ends the loop.
					byte[] buffer = new byte[1024]; //size per chunk
					int len1 = 0;
					while ((len1 = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len1); //write the buffer to a file
					}
					
					fos.close();
					is.close();
					
					// The installer is launched only for a package that passes the signature
					// check; otherwise the file is removed and the user sees the failure toast.
					if (isSignedLikeThisApp(outputFile)) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(outputFile), "application/vnd.android.package-archive");
						// The installer is started with a new-task flag while this call is still
						// on the worker thread.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						SettingsActivity.this.startActivity(intent);
					} else {
						outputFile.delete();
						message = "Não foi baixar a úlltima versão. Verifique as configurações de rede e tente novamente.";
					}
				} catch (Exception e) {
					message = "Não foi baixar a úlltima versão. Verifique as configurações de rede e tente novamente.";
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						if(message != null) {
							Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});
		backgroundThread.start();
	}
	
	/**
	 * Checks that the downloaded package is this app and is signed with the same certificates
	 */
	private boolean isSignedLikeThisApp(File apkFile) {
		try {
			PackageManager packageManager = getPackageManager();
			// Reads the archive's manifest and signing certificates without installing it; null
			// means the file could not be parsed as a package.
			PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
			// Rejects a package whose name differs from this app's or that reports no signatures,
			// before any comparison is made.
			if (archiveInfo == null || !getPackageName().equals(archiveInfo.packageName)
					|| archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
				return false;
			}
			PackageInfo installedInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares element by element in order, so both certificate arrays have
			// to match in length, order and content.
			return Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	private void testConnection() {
		final ProgressDialog dialog = ProgressDialog.show(SettingsActivity.this, "", "Testando conexão...", true);
		Thread backgroundThread = new Thread(new Runnable() {
			private String result = null;
			@Override
			public void run() { 
				TestConnection testConnection = new TestConnection();
				// Uses the values currently typed in the form, normalised the same way
				// savePreferences stores them, so a connection can be tested before it is saved.
				result = testConnection.processRequest(
						etServerIp.getText().toString().trim().toLowerCase(),
						etServerPort.getText().toString().trim(), 
						etDatabaseName.getText().toString().trim().toLowerCase(), 
						etDatabaseUser.getText().toString().trim().toLowerCase(),
						etDatabasePassword.getText().toString().trim());
				SettingsActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						// The returned string is shown as is, whether it reports success or
						// failure.
						Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
					}
				});
			}
		});
		backgroundThread.start();
	}
	
	/**
	 * Shows a toast with the MAC address
	 */
	private void showMacAddress() {
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wInfo = wifiManager.getConnectionInfo();
		// Shows whatever WifiInfo reports for this device's address, without checking it.
		String macAddress = wInfo.getMacAddress();
		Toast.makeText(this.getApplicationContext(), macAddress, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Starts the activity used to select the officer
	 */
	private void startsSelectOfficerActivity() {
		// Writes the current form to preferences before leaving; the return value is ignored, so
		// the selector opens even when validation failed and showed a toast.
		savePreferences();
		Intent intent = new Intent(this, SelectOfficerActivity.class);
		// Its result comes back through onActivityResult with SettingsConstants.RESULT_CODE_USER
		// and the officer in the "USER" extra.
		startActivityForResult(intent, 0);
	}
	
	/**
	 * Handles a scanned QR code or the officer selected in SelectOfficerActivity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       // RESULT_OK is handled as a QR scan, whose text arrives in "SCAN_RESULT"; any other result
       // code except the officer one, including a cancelled scan, is ignored.
       if (resultCode == RESULT_OK) {  
    	   String contents = data.getStringExtra("SCAN_RESULT");
    	   loadSettings(contents);
       } else if (resultCode == SettingsConstants.RESULT_CODE_USER) {
    	   officerVO = (OfficerVO) data.getExtras().getSerializable("USER");
    	   tvUsername.setText(officerVO.getName());
    	   llUserInfo.setVisibility(View.VISIBLE);
       }
	}
	
	private void loadSettings(final String contents) {
		// The code must hold exactly six ";"-separated fields: server, port, database name, user,
		// password and officer id; for example "host;5432;db;user;pw;7" splits into six parts,
		// while five or seven parts show the error toast and change nothing.
		final String connectionData[] = contents.split(";");
		if(connectionData.length == 6) {
			// The connection fields are filled on the UI thread first, so the worker thread and
			// the later savePreferences read these values.
			etServerIp.setText(connectionData[0]);
			etServerPort.setText(connectionData[1]);
			etDatabaseName.setText(connectionData[2]);
			etDatabaseUser.setText(connectionData[3]);
			etDatabasePassword.setText(connectionData[4]);
			
			final ProgressDialog dialog = ProgressDialog.show(SettingsActivity.this, "", "Carregando configurações...", true);
			Thread backgroundThread = new Thread(new Runnable() {    
			    boolean isServerError = false;
			    boolean isInvalidUserId = false;
			    private Settings settings;
				@Override
			    public void run() { 
			    	try {
			    		// A non-numeric sixth field throws NumberFormatException here, before any
			    		// server call, and is reported as an invalid user id.
			    		userId = Integer.parseInt(connectionData[5]);
			    		DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
			    		settings = databaseHelper.getSettings(etServerIp.getText().toString().trim().toLowerCase(),
											    				etServerPort.getText().toString().trim(), 
											    				etDatabaseName.getText().toString().trim().toLowerCase(),
											    				etDatabaseUser.getText().toString().trim().toLowerCase(), 
											    				etDatabasePassword.getText().toString().trim(),
											    				userId);
			    	} catch(NumberFormatException e) {
			    		isInvalidUserId = true;
			    	} catch(Exception e) {
			    		// Other failures while fetching settings are recorded through
			    		// SaveExceptionUtil and reported as a server error.
			    		SaveExceptionUtil.save(e);
			    		isServerError = true;
			    	}
			    	runOnUiThread(new Runnable() {
			    		@Override
						public void run() {
			    			dialog.dismiss();
			    			if(isInvalidUserId) {
			    				Toast.makeText(SettingsActivity.this.getApplicationContext(), "ID do usuário inválido. Por favor, verifique o QR Code.", Toast.LENGTH_LONG).show();
			    			} else if(isServerError) {
			    				Toast.makeText(SettingsActivity.this.getApplicationContext(), "Erro durante carregamento das configurações. Por favor, entre em contato com o fornecedor do aplicativo.", Toast.LENGTH_LONG).show();
			    			} else {
			    				// Reached only when neither flag is set, so settings was assigned
			    				// by the worker thread.
			    				etServiceRate.setText(String.valueOf(settings.getServiceRate()));
			    				etMajorEntity.setText(settings.getMajorEntity());
			    				etMinorEntity.setText(settings.getMinorEntity());
			    				etFontGroupSize.setText(String.valueOf(settings.getFontGroupSize()));
			    				
			    				// A criteria value of 1 checks medium and clears high; any other
			    				// value checks high and clears medium, so the pair stays
			    				// exclusive.
			    				cbMedium.setChecked(settings.getProportionalValueCriteria() == 1);
			    				cbHigh.setChecked(settings.getProportionalValueCriteria() == 1? false : true);
			    				cbPerformsWithCode.setChecked(settings.isPerformsWithCode());
			    				cbEnableItemList.setChecked(settings.isEnableItemList());
			    				cbEnableGroupList.setChecked(settings.isEnableGroupList());
			    				cbSelectCardToSend.setChecked(settings.isSelectCardToSent());
			    				cbShowPeopleQuantity.setChecked(settings.isHasPeopleQuantity());
			    				cbEnableTransferingMajorEntity.setChecked(settings.isEnableTransferingMajorEntity());
			    				
			    				// The downloaded settings are validated and committed first, and
			    				// the officer list is fetched only if that save succeeded.
			    				if(savePreferences()) {
			    					loadOfficer();
			    				}
			    			}
			    		}
			    	});
			    }
			});
			backgroundThread.start(); 
		} else {
			Toast.makeText(getApplicationContext(), "Não foi possível carregar as configurações. Por favor, verifique o QR Code.", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Connect to the server to retrieve the list of officers
	 */
	private void loadOfficer() {
		// Runs on the UI thread from loadSettings' callback and starts a second worker for the
		// officer request.
		final ProgressDialog dialog = ProgressDialog.show(SettingsActivity.this, "", getText(R.string.label_dialog_msgRetrievingOfficers), true);
		Thread backgroundThread = new Thread(new Runnable() {    
		    boolean isConnectionError = false;
		    boolean isServerError = false;
			@Override
		    public void run() { 
				GetAllOfficers service = new GetAllOfficers();
				String response = service.processRequest(
						etServerIp.getText().toString().trim().toLowerCase(),
						etServerPort.getText().toString().trim(), 
						etDatabaseName.getText().toString().trim().toLowerCase(),
						etDatabaseUser.getText().toString().trim().toLowerCase(), 
						etDatabasePassword.getText().toString().trim());
				
				// The response is either one of the known error codes or, if it matches none of
				// them, a JSON list handed to JSONUtil.
				if(response.equals(ResponseCodeConstants.NO_OFFICER_FOUND)) {
					isNoOfficerFound = true;
				} else if(response.equals(ResponseCodeConstants.GENERIC_ERROR)) {
					isServerError = true;
				} else if(response.equals(ResponseCodeConstants.CONNECTION_ERROR)) {
					isConnectionError = true;
				} else {
					officerList = JSONUtil.deserializeOfficerList(response);
					successOnRetrieve = true;
				}
		    	runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss(); 
						if(successOnRetrieve) {
							
							boolean userWasFound = false;
							// Matches on the id taken from the QR code; the first match becomes
							// the officer, is shown and is saved at once, and the search stops
							// there.
							for(OfficerVO officer : officerList) {
								if(officer.getId() == userId) {
									officerVO = officer;
									tvUsername.setText(officerVO.getName());
									llUserInfo.setVisibility(View.VISIBLE);
									userWasFound = true;
									saveUserToPreferences();
									break;
								}
							}
							if(userWasFound) {
								Toast.makeText(getApplicationContext(), "Configurações carregadas com sucesso!", Toast.LENGTH_LONG).show();
							} else {
								// An empty or non-matching list keeps the previous officer, while
								// the settings saved by loadSettings remain saved.
								Toast.makeText(getApplicationContext(), "Usuário não existente.", Toast.LENGTH_LONG).show();
							}
						} else {
							// no officers registered
							if(isNoOfficerFound) {
								Toast.makeText(getApplicationContext(), "Nenhum usuário cadastrado.", Toast.LENGTH_LONG).show();
							} else
							// connection error
							if(isConnectionError) {
								Toast.makeText(getApplicationContext(), 
										"Não foi possível conectar ao servidor. Verifique as configurações de rede e tente novamente.", 
										Toast.LENGTH_LONG).show();
								// Only a connection error closes the screen, without setting a
								// result; the other failures leave it open.
								finish();
							} else
							// server error
							if(isServerError) {
								Toast.makeText(getApplicationContext(), "Erro durante processamento da lista de usuários. Por favor, entre em contato com o fornecedor do aplicativo.", Toast.LENGTH_LONG).show();
							}
						}
					}
				});
		    }
		});
		backgroundThread.start(); 
	}
}
