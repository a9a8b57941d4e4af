/*
 * Drives the app's start menu. It takes connection settings from stored preferences or from a
 * scanned QR code, fetches the server settings and the officer list, and keeps the chosen officer
 * in the shared preferences file that onResume reads back. Buttons and a popup menu lead to child
 * activities, product synchronization into the local database and icon files, password-gated
 * settings, a table-closing flow that goes through cards and payment conditions, and bill
 * printing. Most network or database jobs run on a new thread behind a ProgressDialog. They set
 * boolean flags in that thread and report back through runOnUiThread. The connection fields are
 * shared state: some jobs re-read them from preferences first, while others use whatever was last
 * assigned.
 */
package obvitia.br.infoluckmobile.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.pax.dal.IDAL;
import com.pax.dal.IPrinter;
import com.pax.dal.entity.EFontTypeAscii;
import com.pax.dal.entity.EFontTypeExtCode;
import com.pax.neptunelite.api.NeptuneLiteUser;

import obvitia.br.infoluckmobile.R;
import obvitia.br.infoluckmobile.constants.ResponseCodeConstants;
import obvitia.br.infoluckmobile.exception.CustomExceptionHandler;
import obvitia.br.infoluckmobile.exception.SaveExceptionUtil;
import obvitia.br.infoluckmobile.model.DatabaseHelper;
import obvitia.br.infoluckmobile.util.JSONUtil;
import obvitia.br.infoluckmobile.vo.ConditionPaymentVO;
import obvitia.br.infoluckmobile.vo.GroupVO;
import obvitia.br.infoluckmobile.vo.ItemVO;
import obvitia.br.infoluckmobile.vo.OfficerVO;
import obvitia.br.infoluckmobile.vo.PayCardVO;
import obvitia.br.infoluckmobile.vo.PrintRequestInformations;
import obvitia.br.infoluckmobile.vo.ProductsToPrint;
import obvitia.br.infoluckmobile.vo.ProductsToPrintByCard;
import obvitia.br.infoluckmobile.vo.Settings;
import obvitia.br.infoluckmobile.widget.Numpad;
import obvitia.br.infoluckserver.service.CloseRequest;
import obvitia.br.infoluckserver.service.GetAllConditiosPayment;
import obvitia.br.infoluckserver.service.GetAllOfficers;
import obvitia.br.infoluckserver.service.GetAllProducts;
import obvitia.br.infoluckserver.service.GetCardPayFromAEntity;
import obvitia.br.infoluckserver.service.GetImage;
import obvitia.br.infoluckserver.service.GetProductSizes;
import obvitia.br.infoluckserver.service.PrintRequest;
import obvitia.br.infoluckserver.service.ValidatePassword;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Single activity that handles the menu's own clicks. Its fields hold the connection values, the
 * signed-in officer and the lists fetched from the server; worker threads write them and UI
 * callbacks read them.
 */
@SuppressLint("DefaultLocale")
public class InitialMenuActivity extends Activity implements OnClickListener {
    /**
     * Passed to requestPermissions when storage access is missing and matched again in
     * onRequestPermissionsResult, so the sync confirmation can resume after the user answers.
     */
    public static final int PERMISSION_REQUEST_CODE = 123;
    /**
     * Filled by loadOfficer's worker thread and read only in its UI callback, which scans it for
     * the officer whose id equals userId.
     */
    private List<OfficerVO> officerList;
    /**
     * Set by requestGetAllConditionPayment's worker from the server JSON; its size decides whether
     * PaymentCardActivity is opened.
     */
    private List<ConditionPaymentVO> listConditionsPayment;
    /**
     * Set by openRequestCardPayment's worker; an empty list, a single card or several cards each
     * lead to a different next step.
     */
    private List<PayCardVO> listCardPay;
    private Button btNewRequest;
    private Button btTransfer;
    private Button btCheckRequest;
    private Button btCfg;
    private Button btSincronize;
    private Button btPrintRequest;
    private LinearLayout llUserInfo;
    private TextView tvUsername;
    /**
     * Null until a user is restored from preferences or matched from the server list. New request,
     * transfer and the server print path refuse to go on while it is null.
     */
    private OfficerVO officerVO;
    private SharedPreferences sharedPreferences;
    /**
     * Connection values passed to every server call. loadSettings overwrites them from a QR code
     * before they are saved; validatePassword, sincronizeProducts and refreshSettings re-read them
     * from preferences.
     */
    private String serverIp;
    private String serverPort;
    private String databaseName;
    private String databaseUser;
    private String databasePassword;
    /**
     * Label for the table-like entity shown in dialogs and messages. It is read in onCreate and
     * re-read whenever the close or print dialog opens, so it follows newly saved settings.
     */
    private String majorEntity;
    /**
     * Id of the officer to look up. It stays 0 until a QR code or the stored "user" entry sets it.
     */
    private int userId;
    /**
     * Local database that sincronizeProducts fills with groups and item remarks.
     */
    private DatabaseHelper db;
    private SimpleDateFormat simpleDateFormat;
    private DecimalFormat generalDecimalFormat;
    /**
     * Assigned inside the print thread each time a bill is printed locally, then driven step by
     * step to build the receipt.
     */
    private IPrinter printer;
    /**
     * Editor opened in onCreate and reused later by sincronizeProducts to store the product sizes
     * string.
     */
    private Editor editor;

    /**
     * Sets up the screen, wires every button to this activity's onClick, and loads the stored
     * connection values with their defaults.
     */
    @SuppressLint("SimpleDateFormat")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installed first so that an exception thrown by any thread the app starts later goes to
        // CustomExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());

        // Android requires window features to be requested before setContentView adds content, so
        // this call must stay ahead of the next one.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.initial_menu_layout);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        this.btNewRequest = (Button) this.findViewById(R.id.btNewRequest);
        this.btTransfer = (Button) this.findViewById(R.id.btTransfer);
        this.btSincronize = (Button) this.findViewById(R.id.btSincronize);
        this.btCheckRequest = (Button) this.findViewById(R.id.btCheckRequest);
        this.btPrintRequest = (Button) this.findViewById(R.id.btPrintRequest);
        this.btCfg = (Button) this.findViewById(R.id.btCfg);

        this.btNewRequest.setOnClickListener(this);
        this.btTransfer.setOnClickListener(this);
        this.btSincronize.setOnClickListener(this);
        this.btCheckRequest.setOnClickListener(this);
        this.btPrintRequest.setOnClickListener(this);
        this.btCfg.setOnClickListener(this);

        this.tvUsername = (TextView) this.findViewById(R.id.tvUsername);
        this.llUserInfo = (LinearLayout) this.findViewById(R.id.llUserInfo);

        // Writes has_card as true on every launch, before the preferences below are read.
        editor = this.getSharedPreferences("obvitia_mobile_settings", MODE_PRIVATE).edit();
        editor.putBoolean("has_card", true);
        editor.commit();

        // Values fall back to defaults when nothing has been saved yet. The server port defaults
        // to 5432 and the entity label to "Mesa".
        this.sharedPreferences = this.getSharedPreferences("obvitia_mobile_settings", MODE_PRIVATE);
        this.serverIp = this.sharedPreferences.getString("server_ip", "999.999.999.999");
        this.serverPort = this.sharedPreferences.getString("server_port", "5432");
        this.databaseName = this.sharedPreferences.getString("database_name", "");
        this.databaseUser = this.sharedPreferences.getString("database_user", "");
        this.databasePassword = this.sharedPreferences.getString("database_password", "");
        this.majorEntity = this.sharedPreferences.getString("major_entity", "Mesa");

        this.db = new DatabaseHelper(this);

        // Pattern used for the entered and left times on the printed bill.
        this.simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        // Keeps at least one integer digit and exactly two decimals, for example 5 prints as
        // "5.00" and 0.5 as "0.50".
        this.generalDecimalFormat = new DecimalFormat("#0.00");
    }

    /**
     * Receives the QR scanner's result. parseActivityResult returns null for request codes that do
     * not belong to the scanner.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            // A scan with no contents, such as one the user cancelled, only shows a message.
            if (scanResult.getContents() != null) {
                //getting the qrcode details
                String qrDetails = scanResult.getContents();
                // The raw text must hold six ";"-separated fields, which loadSettings checks.
                this.loadSettings(qrDetails);
            } else {
                Toast.makeText(this.getApplicationContext(), "Não foi possível ler o QRCODE.", Toast.LENGTH_LONG).show();
            }
        } else {
            super.onActivityResult(requestCode,
                    resultCode, data);
        }

    }

    /**
     * Opens the display configuration screen without expecting a result.
     */
    private void startsDisplayConfigActivity() {
        Intent intent = new Intent(this, DisplayConfigActivity.class);
        this.startActivity(intent);
    }

    /**
     * Reloads the saved connection values and the saved user, asks the server for fresh settings
     * on a worker thread, and on success saves them and looks the officer up again.
     */
    private void refreshSettings() {
        this.sharedPreferences = this.getSharedPreferences("obvitia_mobile_settings", MODE_PRIVATE);
        this.serverIp = this.sharedPreferences.getString("server_ip", "999.999.999.999");
        this.serverPort = this.sharedPreferences.getString("server_port", "5432");
        this.databaseName = this.sharedPreferences.getString("database_name", "");
        this.databaseUser = this.sharedPreferences.getString("database_user", "");
        this.databasePassword = this.sharedPreferences.getString("database_password", "");
        // The stored user has the form "id:name". For example "7:Waiter" gives id 7 and name
        // "Waiter"; with "7:A:B" only "A" becomes the name, because only the second split piece is
        // used.
        String user = this.sharedPreferences.getString("user", null);
        if (user != null) {
            this.officerVO = new OfficerVO();
            this.officerVO.setId(Integer.parseInt(user.split(":")[0]));
            this.officerVO.setName(user.split(":")[1]);
            this.userId = this.officerVO.getId();
        }
        // Indeterminate progress dialog, dismissed in the UI callback whatever the outcome.
        final ProgressDialog dialog = ProgressDialog.show(InitialMenuActivity.this, "", "Carregando configurações...", true);
        Thread backgroundThread = new Thread(new Runnable() {
            private Settings settings;
            boolean isServerError = false;

            @Override
            public void run() {
                try {
                    // Server-side DatabaseHelper singleton from the server package, not the local
                    // db field of this activity.
                    obvitia.br.infoluckserver.dao.DatabaseHelper databaseHelper = obvitia.br.infoluckserver.dao.DatabaseHelper.getInstance();
                    // userId is still 0 here when no user was stored.
                    this.settings = databaseHelper.getSettings(InitialMenuActivity.this.serverIp,
                            InitialMenuActivity.this.serverPort,
                            InitialMenuActivity.this.databaseName,
                            InitialMenuActivity.this.databaseUser,
                            InitialMenuActivity.this.databasePassword,
                            InitialMenuActivity.this.userId);
                } catch (NumberFormatException e) {
                    Toast.makeText(InitialMenuActivity.this.getApplicationContext(), "Usuário inválido. Por favor, verifique.", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    // Any other failure is saved and turned into the generic error message shown
                    // on the UI thread.
                    SaveExceptionUtil.save(e);
                    this.isServerError = true;
                }

                // The flags and settings fields of this runnable are read here after the worker
                // finishes, so dialogs and toasts are touched only on the UI thread.
                InitialMenuActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                        if (isServerError) {
                            Toast.makeText(InitialMenuActivity.this.getApplicationContext(), "Erro durante carregamento das configurações. Por favor, entre em contato com o fornecedor do aplicativo.", Toast.LENGTH_LONG).show();
                        } else {
                            // savePreferences returns true in every case, so a successful load is
                            // always followed by loadOfficer.
                            if (InitialMenuActivity.this.savePreferences(settings)) {
                                InitialMenuActivity.this.loadOfficer();
                            }
                        }
                    }
                });
            }
        });
        backgroundThread.start();
    }

    private void loadSettings(final String qrDetails) {
        String[] connectionData = qrDetails.split(";");
        if (connectionData.length == 6) {
            // The fields are assigned before the thread starts, so the worker reads the scanned
            // values, and savePreferences later persists them.
            this.serverIp = connectionData[0];
            this.serverPort = connectionData[1];
            this.databaseName = connectionData[2];
            this.databaseUser = connectionData[3];
            this.databasePassword = connectionData[4];
            final ProgressDialog dialog = ProgressDialog.show(InitialMenuActivity.this, "", "Carregando configurações...", true);
            Thread backgroundThread = new Thread(new Runnable() {
                private Settings settings;
                boolean isServerError = false;

                @Override
                public void run() {
                    try {
                        // Parsed on the worker. A non-numeric id skips getSettings, which leaves
                        // settings null.
                        InitialMenuActivity.this.userId = Integer.parseInt(connectionData[5]);
                        obvitia.br.infoluckserver.dao.DatabaseHelper databaseHelper = obvitia.br.infoluckserver.dao.DatabaseHelper.getInstance();
                        this.settings = databaseHelper.getSettings(InitialMenuActivity.this.serverIp,
                                InitialMenuActivity.this.serverPort,
                                InitialMenuActivity.this.databaseName,
                                InitialMenuActivity.this.databaseUser,
                                InitialMenuActivity.this.databasePassword,
                                InitialMenuActivity.this.userId);
                    } catch (NumberFormatException e) {
                        //the toast must be shown from the ui thread
                        InitialMenuActivity.this.printMessage("ID do usuário inválido. Por favor, verifique o QR Code.");
                    } catch (Exception e) {
                        // Connection or query failures are recorded and shown as the generic
                        // configuration error.
                        SaveExceptionUtil.save(e);
                        this.isServerError = true;
                    }

                    InitialMenuActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            dialog.dismiss();
                            if (isServerError) {
                                Toast.makeText(InitialMenuActivity.this.getApplicationContext(), "Erro durante carregamento das configurações. Por favor, entre em contato com o fornecedor do aplicativo.", Toast.LENGTH_LONG).show();
                            } else {
                                // The null check stops the save when the user id could not be
                                // parsed. Only saved settings lead on to the officer lookup.
                                if (settings != null && InitialMenuActivity.this.savePreferences(settings)) {
                                    InitialMenuActivity.this.loadOfficer();
                                }
                            }
                        }
                    });
                }
            });
            backgroundThread.start();

        } else {
            Toast.makeText(this.getApplicationContext(), "Não foi possível carregar as configurações. Por favor, verifique o QR Code.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches every officer from the server, then picks the one whose id equals userId, shows its
     * name and stores it as the current user.
     */
    private void loadOfficer() {
        final ProgressDialog dialog = ProgressDialog.show(this, "", this.getText(R.string.label_dialog_msgRetrievingOfficers), true);
        Thread backgroundThread = new Thread(new Runnable() {
            boolean isConnectionError = false;
            boolean isServerError = false;
            boolean isNoOfficerFound = false;
            boolean successOnRetrieve = false;

            public void run() {
                //instanciating the get all OfficerVO
                GetAllOfficers getAllOfficers = new GetAllOfficers();
                //calling the GetAllOfficer function passing the server params and gettings the GSON
                String response = getAllOfficers.processRequest(InitialMenuActivity.this.serverIp,
                        InitialMenuActivity.this.serverPort,
                        InitialMenuActivity.this.databaseName,
                        InitialMenuActivity.this.databaseUser,
                        InitialMenuActivity.this.databasePassword);
                // The response is a plain string: a known ResponseCodeConstants value marks a
                // failure, and anything else is treated as the JSON officer list.
                if (response.equals(ResponseCodeConstants.NO_OFFICER_FOUND)) {
                    this.isNoOfficerFound = true;
                } else {
                    if (response.equals(ResponseCodeConstants.GENERIC_ERROR)) {
                        this.isServerError = true;
                    } else if (response.equals(ResponseCodeConstants.CONNECTION_ERROR)) {
                        this.isConnectionError = true;
                    } else {
                        InitialMenuActivity.this.officerList = JSONUtil.deserializeOfficerList(response);
                        this.successOnRetrieve = true;
                    }
                }

                InitialMenuActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                        // Only a successful fetch reaches the search. The first officer with a
                        // matching id wins and the loop stops there.
                        if (successOnRetrieve) {
                            boolean userWasFound = false;
                            for (OfficerVO officer : InitialMenuActivity.this.officerList) {
                                if (officer.getId().intValue() == InitialMenuActivity.this.userId) {
                                    InitialMenuActivity.this.officerVO = officer;
                                    InitialMenuActivity.this.tvUsername.setText(InitialMenuActivity.this.officerVO.getName());
                                    InitialMenuActivity.this.llUserInfo.setVisibility(View.VISIBLE);
                                    userWasFound = true;
                                    // Persists "id:name" and the officer's close-card permission
                                    // so that onResume and openCloseRequest see them.
                                    InitialMenuActivity.this.saveUserToPreferences();
                                    break;
                                }
                            }

                            if (userWasFound) {
                                Toast.makeText(InitialMenuActivity.this.getApplicationContext(), "Configurações carregadas com sucesso!", Toast.LENGTH_LONG).show();
                            } else {
                                // The list came back but no id matched userId, so officerVO keeps
                                // its earlier value.
                                Toast.makeText(InitialMenuActivity.this.getApplicationContext(), "Usuário não existente.", Toast.LENGTH_LONG).show();
                            }

                        } else {
                            if (isNoOfficerFound) {
                                Toast.makeText(InitialMenuActivity.this.getApplicationContext(), "Nenhum usuário cadastrado.", Toast.LENGTH_LONG).show();
                            } else if (isConnectionError) {
                                Toast.makeText(InitialMenuActivity.this.getApplicationContext(), "Não foi possível conectar ao servidor. Verifique as configurações de rede e tente novamente.", Toast.LENGTH_LONG).show();
                                // A connection failure here also closes this activity, not only
                                // the dialog.
                                InitialMenuActivity.this.finish();
                            } else if (isServerError) {
                                Toast.makeText(InitialMenuActivity.this.getApplicationContext(), "Erro durante processamento da lista de usuários. Por favor, entre em contato com o fornecedor do aplicativo.", Toast.LENGTH_LONG).show();
                            }
                        }

                    }
                });
            }
        });
        backgroundThread.start();
    }

    /**
     * Stores the connection data with the settings loaded from the server in one commit.
     */
    private boolean savePreferences(Settings settings) {
        //instanciating the app's preferences editor
        Editor sharedPreferencesEditor = this.getSharedPreferences("obvitia_mobile_settings", MODE_PRIVATE).edit();
        //storing the connection data and the loaded settings
        sharedPreferencesEditor.putString("server_ip", this.serverIp.trim().toLowerCase());
        sharedPreferencesEditor.putString("server_port", String.valueOf(this.serverPort).trim());
        sharedPreferencesEditor.putString("database_name", this.databaseName.trim().toLowerCase());
        sharedPreferencesEditor.putString("database_user", this.databaseUser.trim().toLowerCase());
        sharedPreferencesEditor.putString("database_password", this.databasePassword.trim());
        sharedPreferencesEditor.putString("major_entity", settings.getMajorEntity());
        sharedPreferencesEditor.putString("minor_entity", settings.getMinorEntity());
        sharedPreferencesEditor.putInt("service_rate", settings.getServiceRate());
        sharedPreferencesEditor.putInt("font_group_size", settings.getFontGroupSize());
        sharedPreferencesEditor.putBoolean("show_people_quantity", settings.isHasPeopleQuantity());
        // The two flags come from one value and are always opposite: criteria 1 gives medium true
        // and high false, and any other value, for example 2, gives medium false and high true.
        sharedPreferencesEditor.putBoolean("medium", (settings.getProportionalValueCriteria() == 1));
        sharedPreferencesEditor.putBoolean("high", (settings.getProportionalValueCriteria() == 1 ? false : true));
        sharedPreferencesEditor.putBoolean("performs_with_code", settings.isPerformsWithCode());
        sharedPreferencesEditor.putBoolean("enable_transfering_major_entity", settings.isEnableTransferingMajorEntity());
        sharedPreferencesEditor.putBoolean("enable_item_list", settings.isEnableItemList());
        sharedPreferencesEditor.putBoolean("enable_group_list", settings.isEnableGroupList());
        sharedPreferencesEditor.putBoolean("select_card_to_send", settings.isSelectCardToSent());
        // saveUserToPreferences later overwrites this key with the officer's own close-card value
        // once the user is matched.
        sharedPreferencesEditor.putInt("enable_close_card", settings.getEnableCloseCard());
        sharedPreferencesEditor.putBoolean("enable_only_command", settings.isEnableOnlyCommand());
        sharedPreferencesEditor.commit();
        // Returns true unconditionally; callers still test the result before loading officers.
        return true;
    }

    /**
     * Saves the current officer as "id:name" together with its close-card flag. With no officer
     * the commit writes nothing new.
     */
    private void saveUserToPreferences() {
        Editor sharedPreferencesEditor = this.getSharedPreferences("obvitia_mobile_settings", MODE_PRIVATE).edit();
        if (this.officerVO != null) {
            String user = officerVO.getId() + ":" + officerVO.getName();
            sharedPreferencesEditor.putString("user", user);
            // An officer with no close-card value is stored as 0, which sends openCloseRequest to
            // the card payment flow.
            sharedPreferencesEditor.putInt("enable_close_card", this.officerVO.getCloseCard() != null ? this.officerVO.getCloseCard() : 0);
        }
        sharedPreferencesEditor.commit();
    }

    /**
     * Dispatches the menu buttons. Sync and refresh ask for confirmation first, and the config
     * button opens a popup with further actions.
     */
    @Override
    public void onClick(View v) {
        //gets the view that was selected by the user
        switch (v.getId()) {
            //tests which button was pressed
            case R.id.btNewRequest:
                this.startsAddItemActivity();
                break;
            case R.id.btTransfer:
                this.startsTransferOptionsActivity();
                break;
            case R.id.btSincronize: {
                // From API 23 storage access is granted at run time. Sync needs it because group
                // icons are written to external storage. Older versions go straight to the
                // confirmation.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
                        // Returns without syncing; onRequestPermissionsResult shows the same
                        // confirmation if access is then granted.
                        return;
                    } else {
                        final Dialog dialog = new Dialog(this);
                        Button btYes = this.openConfirmationDialog(dialog, "Confirmação", "Deseja sincronizar a lista de produtos?");
                        btYes.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                dialog.cancel();
                                InitialMenuActivity.this.sincronizeProducts();
                            }
                        });
                    }
                } else {
                    final Dialog dialog = new Dialog(this);
                    Button btYes = this.openConfirmationDialog(dialog, "Confirmação", "Deseja sincronizar a lista de produtos?");
                    btYes.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            dialog.cancel();
                            InitialMenuActivity.this.sincronizeProducts();
                        }
                    });
                }
                break;
            }
            case R.id.btCheckRequest:
                this.startsCheckItemsActivity();
                break;
            case R.id.btCfg:
                // Popup anchored to the config button. Every item returns true, which marks the
                // click as handled.
                PopupMenu popupMenu = new PopupMenu(this, this.btCfg);
                popupMenu.getMenuInflater().inflate(R.menu.menu_initial, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.btConfigMenu:
                                InitialMenuActivity.this.openPasswordDialog();
                                break;
                            case R.id.btQrCodeMenu:
                                // The scan result comes back through onActivityResult, which
                                // passes it to loadSettings.
                                QrCodeActivity.initiateScan(InitialMenuActivity.this);
                                break;
                            case R.id.btRefreshSettings:
                                final Dialog dialog = new Dialog(InitialMenuActivity.this);
                                Button btYes = InitialMenuActivity.this.openConfirmationDialog(dialog, "Confirmação", "Deseja recarregar as configurações ?");
                                btYes.setOnClickListener(new OnClickListener() {
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        InitialMenuActivity.this.refreshSettings();
                                    }
                                });
                                break;
                            case R.id.btCfgDisplay:
                                InitialMenuActivity.this.startsDisplayConfigActivity();
                                break;
                            case R.id.btTestWebServices:
                                // Checks whether the web service answers, without touching the
                                // database settings.
                                InitialMenuActivity.this.TestServices();
                                break;
                        }
                        return true;
                    }
                });
                popupMenu.show();
                break;
            case R.id.btPrintRequest:
                this.openPrintRequest();
                break;
        }
    }

    /**
     * Continues the sync only for this activity's permission code and only when the first result
     * is a grant. An empty result array, which Android gives when the request is interrupted,
     * counts as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    final Dialog dialog = new Dialog(this);
                    Button btYes = this.openConfirmationDialog(dialog, "Confirmação", "Deseja sincronizar a lista de produtos?");
                    btYes.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            dialog.cancel();
                            InitialMenuActivity.this.sincronizeProducts();
                        }
                    });
                } else {
                    Toast.makeText(getApplicationContext(), "Conceda permissão para armazenar os produtos no dispositivo", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Opens the screen for checking request items; no user is required.
     */
    private void startsCheckItemsActivity() {
        //startsCheckItemsActivity as intent
        Intent intent = new Intent(this, CheckItemsActivity.class);
        //starts CheckItemsActivity
        this.startActivity(intent);
    }

    /**
     * One-button variant of openConfirmationDialog. It shows the dialog and returns the OK button
     * so the caller can attach the action, including closing the dialog.
     */
    private Button openConfirmationDialogInf(Dialog dialog, String title, String description) {
        //setting the dialog to use template from layout
        dialog.setContentView(R.layout.simple_confirmation_dialog_layout_one_button);
        //setting the dialog title to supplied title
        dialog.setTitle(title);
        //setting the dialog as cancelable (when user presses the back buttons instead of selecting an option)
        dialog.setCancelable(true);
        //shows the dialog
        dialog.show();
        //getting the dialog description element
        TextView tvDescription = (TextView) dialog.findViewById(R.id.tvDescription);
        //setting it text to the supplied text
        tvDescription.setText(description);
        //getting the ok button
        Button btYes = (Button) dialog.findViewById(R.id.btGenericLeft);
        //setting the text on the button to "OK"
        btYes.setText(R.string.label_button_ok);
        //returning yes button
        return btYes;
    }

    /**
     * Requires a signed-in officer, which it hands to AddItemActivity under the "USER" key.
     * Request code 200 is shared with the other child screens.
     */
    private void startsAddItemActivity() {
        //verifies if user is null
        if (this.officerVO == null) {
            //warns user about not selected officer
            Toast.makeText(this.getApplicationContext(), "Por favor, selecione um usuário antes de continuar.", Toast.LENGTH_LONG).show();
        } else {
            //starts showing the add item screen
            Intent intent = new Intent(this, AddItemActivity.class);
            intent.putExtra("USER", this.officerVO);
            this.startActivityForResult(intent, 200);
        }
    }

    /**
     * Same officer check as new requests, then passes the officer to the transfer options screen.
     */
    private void startsTransferOptionsActivity() {
        //verifies if user is null
        if (this.officerVO == null) {
            //warns user about not selected officer
            Toast.makeText(this.getApplicationContext(), "Por favor, selecione um usuário antes de continuar.", Toast.LENGTH_LONG).show();
        } else {
            //starts showing transfer options
            Intent intent = new Intent(this, TransferOptionsActivity.class);
            intent.putExtra("USER", this.officerVO);
            this.startActivityForResult(intent, 200);
        }
    }

    /**
     * Shows a full-width numeric password prompt with a forced soft keyboard. The keyboard is
     * hidden again whether the user confirms or cancels.
     */
    private void openPasswordDialog() {
        //initiates a dialog
        final Dialog dialog = new Dialog(this);
        //setting the dialog content view return from xml layout
        dialog.setContentView(R.layout.settings_password_dialog_layout);
        //setting the dialog title to return from string resource
        dialog.setTitle(R.string.label_layout_password);
        //setting dialog as cancelable (in case the user presses the back button)
        dialog.setCancelable(true);
        //showing the dialog to user
        dialog.show();
        // The layout params are copied from the window first so that only width and height change.
        // The dialog must already be shown, which is why this follows show().
        LayoutParams lp = new LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        //getting the elements and setting them to appropriate variables
        final TextView tvPassword = (TextView) dialog.findViewById(R.id.tvPassword);
        // Numeric keyboard with the digits masked as they are typed.
        tvPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
        tvPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        Button btOk = (Button) dialog.findViewById(R.id.btOk);
        btOk.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Validation starts before the dialog closes. The password is read from the field
                // first, so closing does not lose it.
                InitialMenuActivity.this.validatePassword(tvPassword.getText().toString());
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(tvPassword.getWindowToken(), 0);
                dialog.cancel();
            }
        });
        Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
        btCancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(tvPassword.getWindowToken(), 0);
                dialog.cancel();
            }
        });
    }

    /**
     * Decides whether the settings screen opens and in which mode. A password checked by the
     * server opens it with isManager true; a wrong one reports the error and asks again.
     */
    private void validatePassword(final String password) {
        if (password.equals("1234")) {
            this.startsSettingsActivity(false);
        } else {
            final ProgressDialog dialog = ProgressDialog.show(this, "", "Carregando configurações...", true);
            Thread backgroundThread = new Thread(new Runnable() {
                boolean isConnectionError = false;
                boolean isServerError = false;
                boolean isInvalidPassword = false;

                @Override
                public void run() {
                    // Reads the stored connection values again before calling the server, since
                    // the fields may still hold unsaved QR values.
                    InitialMenuActivity.this.serverIp = InitialMenuActivity.this.sharedPreferences.getString("server_ip", "999.999.999.999");
                    InitialMenuActivity.this.serverPort = InitialMenuActivity.this.sharedPreferences.getString("server_port", "5432");
                    InitialMenuActivity.this.databaseName = InitialMenuActivity.this.sharedPreferences.getString("database_name", "");
                    InitialMenuActivity.this.databaseUser = InitialMenuActivity.this.sharedPreferences.getString("database_user", "");
                    InitialMenuActivity.this.databasePassword = InitialMenuActivity.this.sharedPreferences.getString("database_password", "");

                    ValidatePassword validatePassword = new ValidatePassword();
                    String response = validatePassword.processRequest(InitialMenuActivity.this.serverIp,
                            InitialMenuActivity.this.serverPort,
                            InitialMenuActivity.this.databaseName,
                            InitialMenuActivity.this.databaseUser,
                            InitialMenuActivity.this.databasePassword,
                            password);
                    // A null reply is treated the same as the generic server error.
                    if (response == null || response.equals(ResponseCodeConstants.GENERIC_ERROR)) {
                        this.isServerError = true;
                    } else if (response.equals(ResponseCodeConstants.CONNECTION_ERROR)) {
                        this.isConnectionError = true;
                    } else {
                        if (response.equals(ResponseCodeConstants.INVALID_PASSWORD)) {
                            this.isInvalidPassword = true;
                        } else {
                            // Any reply other than the error and invalid-password codes counts as
                            // acceptance and opens settings in manager mode.
                            InitialMenuActivity.this.startsSettingsActivity(true);
                        }
                    }

                    InitialMenuActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            dialog.dismiss();
                            if (isConnectionError) {
                                Toast.makeText(InitialMenuActivity.this.getApplicationContext(), "Não foi possível conectar ao servidor. Verifique as configurações de rede e tente novamente.", Toast.LENGTH_LONG).show();
                            } else if (isServerError) {
                                Toast.makeText(InitialMenuActivity.this.getApplicationContext(), "Erro durante validação da senha. Por favor, entre em contato com o fornecedor do aplicativo.", Toast.LENGTH_LONG).show();
                            } else if (isInvalidPassword) {
                                Toast.makeText(InitialMenuActivity.this.getApplicationContext(), "Senha inválida. Por favor, tente novamente.", Toast.LENGTH_LONG).show();
                                // Reopens the prompt straight after the message so the user can
                                // try again.
                                InitialMenuActivity.this.openPasswordDialog();
                            }
                        }
                    });
                }
            });
            backgroundThread.start();
        }
    }

    /**
     * The isManager extra tells SettingsActivity which mode to use.
     */
    private void startsSettingsActivity(boolean isManager) {
        //starts showing the settings screen
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("isManager", isManager);
        InitialMenuActivity.this.startActivityForResult(intent, 0);
    }

    /**
     * Downloads the product groups and item remarks, writes them to the local database, saves each
     * group's icon as a PNG file and stores the product sizes. Failures only set flags, so one
     * message sums up the run.
     */
    private void sincronizeProducts() {
        final ProgressDialog dialog = ProgressDialog.show(this, "", "Sincronizando lista de produtos...", true);
        Thread backgroundThread = new Thread(new Runnable() {
            boolean isConnectionError = false;
            boolean isServerError = false;

            @Override
            public void run() {
                // Reloads the stored connection values so the sync uses what settings last saved.
                InitialMenuActivity.this.serverIp = InitialMenuActivity.this.sharedPreferences.getString("server_ip", "999.999.999.999");
                InitialMenuActivity.this.serverPort = InitialMenuActivity.this.sharedPreferences.getString("server_port", "5432");
                InitialMenuActivity.this.databaseName = InitialMenuActivity.this.sharedPreferences.getString("database_name", "");
                InitialMenuActivity.this.databaseUser = InitialMenuActivity.this.sharedPreferences.getString("database_user", "");
                InitialMenuActivity.this.databasePassword = InitialMenuActivity.this.sharedPreferences.getString("database_password", "");

                GetAllProducts getAllProducts = new GetAllProducts();
                String response = getAllProducts.processRequest(InitialMenuActivity.this.serverIp,
                        InitialMenuActivity.this.serverPort,
                        InitialMenuActivity.this.databaseName,
                        InitialMenuActivity.this.databaseUser,
                        InitialMenuActivity.this.databasePassword);

                // Remarks are fetched right after the products, before either reply is checked, so
                // both calls always run.
                String responseRemark = getAllProducts.processRemark(InitialMenuActivity.this.serverIp,
                        InitialMenuActivity.this.serverPort,
                        InitialMenuActivity.this.databaseName,
                        InitialMenuActivity.this.databaseUser,
                        InitialMenuActivity.this.databasePassword);

                // The generic error is checked across both replies first, so one generic error
                // together with one connection error is reported as a server error.
                if (response.equals(ResponseCodeConstants.GENERIC_ERROR) || responseRemark.equals(ResponseCodeConstants.GENERIC_ERROR)) {
                    this.isServerError = true;
                } else {
                    if (response.equals(ResponseCodeConstants.CONNECTION_ERROR) || responseRemark.equals(ResponseCodeConstants.CONNECTION_ERROR)) {
                        this.isConnectionError = true;
                    } else {
                        try {
                            List<GroupVO> groups = JSONUtil.deserializeGroupList(response);
                            List<ItemVO> itemsRemarks = JSONUtil.deserializeItemsRemark(responseRemark);
                            // Groups are written before remarks. An exception in either write
                            // skips the icon download and sets the server error flag.
                            InitialMenuActivity.this.db.populateDatabase(groups);
                            InitialMenuActivity.this.db.populateDatabaseItemsRemak(itemsRemarks);
                            // Icons go under obvitia_mobile/icons in external storage. The folder
                            // is created with any missing parents on first use.
                            File file = new File(Environment.getExternalStorageDirectory().getPath() + "/obvitia_mobile/icons");

                            if (!file.exists()) {
                                file.mkdirs();
                            }

                            GetImage getImage = new GetImage();
                            for (GroupVO group : groups) {
                                // Groups with code -1 get no image request.
                                if (group.getCode() != -1) {
                                    byte[] byteArray = getImage.processRequest(InitialMenuActivity.this.serverIp,
                                            InitialMenuActivity.this.serverPort,
                                            InitialMenuActivity.this.databaseName,
                                            InitialMenuActivity.this.databaseUser,
                                            InitialMenuActivity.this.databasePassword,
                                            group.getCode());

                                    if (byteArray != null) {
                                        // The server bytes are decoded and re-encoded as PNG.
                                        // Quality 100 has no effect for PNG, which is lossless.
                                        // The file is named after the group code, so code 15
                                        // becomes icons/15.png, and an existing file is
                                        // overwritten.
                                        Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                        File imageFile = new File(file.getPath() + File.separator + group.getCode() + ".png");
                                        imageFile.createNewFile();
                                        FileOutputStream fos = new FileOutputStream(imageFile);
                                        fos.write(baos.toByteArray());
                                        fos.close();
                                    }
                                }
                            }

                        } catch (Exception e) {
                            // An icon or database failure is logged and counts as a server error.
                            // Icons already saved stay on disk.
                            Log.d("Erro ao sincronizar pr ", String.valueOf(e.getMessage()));
                            this.isServerError = true;
                        }
                    }
                }
                // Product sizes are fetched even when the product sync failed. A normal reply is
                // stored as the raw string under product_sizes.
                GetProductSizes getProductSizes = new GetProductSizes();
                response = getProductSizes.processRequest(InitialMenuActivity.this.serverIp, InitialMenuActivity.this.serverPort, InitialMenuActivity.this.databaseName, InitialMenuActivity.this.databaseUser, InitialMenuActivity.this.databasePassword);
                if (response != null)
                    if (response.equals(ResponseCodeConstants.GENERIC_ERROR)) {
                        this.isServerError = true;
                    } else {
                        if (response.equals(ResponseCodeConstants.CONNECTION_ERROR)) {
                            this.isConnectionError = true;
                        } else {
                            editor.putString("product_sizes", response);
                            editor.commit();
                        }
                    }
                else {
                    // A null reply falls back to the sizes string "P|M|G".
                    editor.putString("product_sizes", "P|M|G");
                }


                InitialMenuActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                        // When both flags are set, the connection message wins over the server
                        // message.
                        if (isConnectionError) {
                            Toast.makeText(InitialMenuActivity.this.getApplicationContext(), "Não foi possível conectar ao servidor. Verifique as configurações de rede e tente novamente.", Toast.LENGTH_LONG).show();
                        } else if (isServerError) {
                            Toast.makeText(InitialMenuActivity.this.getApplicationContext(), "Erro durante sincronização da lista de produtos. Por favor, entre em contato com o fornecedor do aplicativo.", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(InitialMenuActivity.this.getApplicationContext(), "Lista de produtos sincronizada com sucesso!", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
        backgroundThread.start();
    }

    /**
     * Shows a two-button dialog where "No" only cancels. It returns the "Yes" button, and each
     * caller attaches its own action, which should also cancel the dialog.
     */
    private Button openConfirmationDialog(Dialog dialog, String title, String description) {
        //setting the dialog to use template from layout
        dialog.setContentView(R.layout.simple_confirmation_dialog_layout);
        //setting the dialog title to supplied title
        dialog.setTitle(title);
        //setting the dialog as cancelable (when user presses the back buttons instead of selecting an option)
        dialog.setCancelable(true);
        //shows the dialog
        dialog.show();
        //getting the dialog description element
        TextView tvDescription = (TextView) dialog.findViewById(R.id.tvDescription);
        //setting it text to the supplied text
        tvDescription.setText(description);
        //getting the no button
        Button btNo = (Button) dialog.findViewById(R.id.btGenericRight);
        //setting the text on the button to "No"
        btNo.setText(R.string.label_button_no);
        //setting on click listener on the no button
        btNo.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                //cancels the dialog
                dialog.cancel();
            }
        });
        //getting the yes button
        Button btYes = (Button) dialog.findViewById(R.id.btGenericLeft);
        //setting the text on the button to "Yes"
        btYes.setText(R.string.label_button_yes);
        //returning yes button
        return btYes;
    }

    /**
     * Runs after onCreate and again after each child screen closes, so a user saved meanwhile
     * shows up in the header. The id and name are rebuilt from the stored "id:name" string.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String user = this.sharedPreferences.getString("user", null);
        if (user != null) {
            this.officerVO = new OfficerVO();
            this.officerVO.setId(Integer.parseInt(user.split(":")[0]));
            this.officerVO.setName(user.split(":")[1]);
            this.tvUsername.setText(officerVO.getName());
            this.llUserInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends a close request for the entered entity number on behalf of the current officer. The
     * outcome is shown through the flags in the UI callback.
     */
    private void closeRequest(final String entityNumber) {
        final ProgressDialog dialog = ProgressDialog.show(this, "", "Solicitando fechamento...", true);
        Thread backgroundThread = new Thread(new Runnable() {
            String response;
            boolean isConnectionError = false;
            boolean isServerError = false;
            boolean isUnavailableEntity = false;

            @Override
            public void run() {
                CloseRequest closeRequest = new CloseRequest();
                response = closeRequest.processRequest(InitialMenuActivity.this.serverIp,
                        InitialMenuActivity.this.serverPort,
                        InitialMenuActivity.this.databaseName,
                        InitialMenuActivity.this.databaseUser,
                        InitialMenuActivity.this.databasePassword,
                        Integer.parseInt(entityNumber),
                        InitialMenuActivity.this.officerVO.getId());

                if (response != null) {
                    this.isServerError = true;
                } else if (ResponseCodeConstants.GENERIC_ERROR.equals(response)) {
                    this.isConnectionError = true;
                }

                InitialMenuActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                        if (isConnectionError) {
                            Toast.makeText(InitialMenuActivity.this.getApplicationContext(), "Não foi possível conectar ao servidor. Verifique as configurações de rede e tente novamente.", Toast.LENGTH_LONG).show();
                        } else if (isServerError) {
                            // This branch shows the raw reply text as the message.
                            Toast.makeText(InitialMenuActivity.this.getApplicationContext(), response, Toast.LENGTH_LONG).show();
                        } else if (isUnavailableEntity) {
                            Toast.makeText(InitialMenuActivity.this.getApplicationContext(), "Este(a) " + majorEntity + " não possui conta em aberto. Por favor, selecione outro(a) " + majorEntity + ".", Toast.LENGTH_LONG).show();
                            InitialMenuActivity.this.openCloseRequest();
                        } else {
                            Toast.makeText(InitialMenuActivity.this.getApplicationContext(), "Solicitação realizada com sucesso!", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
        backgroundThread.start();
    }

    /**
     * Asks for an entity number on a numpad. If the stored close-card flag is 1, it closes the
     * entity after a confirmation; otherwise it starts the card payment flow.
     */
    private void openCloseRequest() {
        //initiates a dialog
        final Dialog dialog = new Dialog(this);
        //setting the dialog content view return from xml layout
        dialog.setContentView(R.layout.template_numpad_layout);
        //setting the dialog title to return from string resource
        dialog.setTitle(R.string.label_dialog_closeRequest);
        //setting dialog as cancelable (in case the user presses the back button)
        dialog.setCancelable(true);
        //showing the dialog to user
        dialog.show();
        //getting the elements and setting them to appropriate variables
        final TextView tvCode = (TextView) dialog.findViewById(R.id.tvValue);
        tvCode.setText("");
        //getting the keypad and setting the textview to tvCode
        Numpad np = (Numpad) dialog.findViewById(R.id.numpad);
        np.setTv(tvCode);
        // Re-read here so the label and later messages match the saved settings.
        this.majorEntity = this.sharedPreferences.getString("major_entity", "Mesa");
        TextView description = (TextView) dialog.findViewById(R.id.tvDescription);
        description.setText(majorEntity + ":");
        Button btOk = (Button) dialog.findViewById(R.id.btOk);
        Button btBack = (Button) dialog.findViewById(R.id.btGenericLeft);
        btBack.setText(R.string.label_button_cancel);
        btBack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        //setting the ok button to onclicklistener
        btOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //getting the table number
                String entityNumber = tvCode.getText().toString();
                // An empty entry keeps the dialog open and only shows a message.
                if (entityNumber == null || entityNumber.length() == 0) {
                    //warns user about table not selected
                    Toast.makeText(InitialMenuActivity.this.getApplicationContext(), "Por favor, entre com o número da mesa.", Toast.LENGTH_LONG).show();
                } else {
                    dialog.cancel();
                    // Written by savePreferences and overwritten by saveUserToPreferences with the
                    // officer's value. It defaults to 0, which means the card payment flow.
                    int permission_close_card = InitialMenuActivity.this.sharedPreferences.getInt("enable_close_card", 0);
                    if (permission_close_card == 1) {
                        InitialMenuActivity.this.openCloseConfirmationDialog(entityNumber);
                    } else {
                        InitialMenuActivity.this.openRequestCardPayment(entityNumber);
                    }
                }
            }
        });
    }

    /**
     * Confirms before closing. The entity label and number are quoted in the question, and "Yes"
     * hands the number to closeRequest.
     */
    private void openCloseConfirmationDialog(final String entityNumber) {
        final Dialog confirmationDialog = new Dialog(this);
        Button btYes = this.openConfirmationDialog(confirmationDialog, "Confirmaçao", "Confirma o fechamento do(a) " + majorEntity + " \"" + entityNumber + "\"?");
        btYes.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                confirmationDialog.cancel();
                InitialMenuActivity.this.closeRequest(entityNumber);
            }
        });
    }

    /**
     * Finds the payment cards of an entity. An empty list reopens the entity dialog, a single card
     * goes straight to the payment conditions, and several cards open a selection screen.
     */
    private void openRequestCardPayment(final String entityNumber) {
        final ProgressDialog dialog = ProgressDialog.show(this, "", "Solicitando fechamento...", true);
        Thread backgroundThread = new Thread(new Runnable() {
            String response = "";
            boolean isConnectionError = false;
            boolean isServerError = false;
            boolean isUnavailableEntity = false;

            @Override
            public void run() {
                GetCardPayFromAEntity getCardPayment = new GetCardPayFromAEntity();
                this.response = getCardPayment.processRequest(InitialMenuActivity.this.serverIp,
                        InitialMenuActivity.this.serverPort,
                        InitialMenuActivity.this.databaseName,
                        InitialMenuActivity.this.databaseUser,
                        InitialMenuActivity.this.databasePassword,
                        Integer.parseInt(entityNumber));

                // The reply is checked against the generic error, then the unavailable-entity
                // code, then the connection error. Any other reply is treated as the card JSON.
                if (this.response.equals(ResponseCodeConstants.GENERIC_ERROR)) {
                    this.isServerError = true;
                } else {
                    if (this.response.equals(ResponseCodeConstants.UNAVAILABLE_ENTITY)) {
                        this.isUnavailableEntity = true;
                    } else {
                        if (this.response.equals(ResponseCodeConstants.CONNECTION_ERROR)) {
                            this.isConnectionError = true;
                        } else {
                            InitialMenuActivity.this.listCardPay = JSONUtil.deserializePayCardList(this.response);
                        }
                    }
                }

                InitialMenuActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                        if (isConnectionError) {
                            Toast.makeText(InitialMenuActivity.this.getApplicationContext(), "Não foi possível conectar ao servidor. Verifique as configuraçes de rede e tente novamente.", Toast.LENGTH_LONG).show();
                        } else if (isServerError) {
                            Toast.makeText(InitialMenuActivity.this.getApplicationContext(), "Não foi possível conectar ao servidor. Verifique as configurações de rede e tente novamente.", Toast.LENGTH_LONG).show();
                        } else if (isUnavailableEntity) {
                            Toast.makeText(InitialMenuActivity.this.getApplicationContext(), "Este(a) " + majorEntity + " não possui conta em aberto. Por favor, selecione outro(a) " + majorEntity + ".", Toast.LENGTH_LONG).show();
                            // For an entity without an open account the number dialog opens again
                            // so the user can pick another.
                            InitialMenuActivity.this.openCloseRequest();
                        } else {
                            if (InitialMenuActivity.this.listCardPay.size() <= 0) {
                                Toast.makeText(InitialMenuActivity.this.getApplicationContext(), "Não foi possível localizar o cartão para Este(a) " + majorEntity + " Por favor, verifique o " + majorEntity + " e tente novamente ", Toast.LENGTH_LONG).show();
                                InitialMenuActivity.this.openCloseRequest();
                            } else {
                                if (InitialMenuActivity.this.listCardPay.size() == 1) {
                                    InitialMenuActivity.this.requestGetAllConditionPayment(InitialMenuActivity.this.listCardPay.get(0), entityNumber);
                                } else {
                                    // The selection screen gets the raw JSON reply rather than the
                                    // parsed list, together with the entity number and the
                                    // officer.
                                    InitialMenuActivity.this.openSelectCardPayment(response, entityNumber);
                                }
                            }
                        }
                    }
                });
            }
        });
        backgroundThread.start();
    }

    /**
     * Opens card selection, tagging the caller as "InitialActivity" so the selection screen can
     * tell where it was opened from.
     */
    private void openSelectCardPayment(String listCardGson, String entityNumber) {
        Intent intent = new Intent(this, SelectCardPayActivity.class);
        intent.putExtra("listCardsGson", listCardGson);
        intent.putExtra("majorEntity", entityNumber);
        intent.putExtra("activity", "InitialActivity");
        intent.putExtra("USER", this.officerVO);
        this.startActivityForResult(intent, 200);
    }

    /**
     * Loads the payment conditions for an already chosen card. An empty or missing list reopens
     * the entity dialog; otherwise the payment screen opens.
     */
    private void requestGetAllConditionPayment(final PayCardVO payCardVO, final String entityNumber) {
        final ProgressDialog dialog = ProgressDialog.show(this, "", "Solicitando formas de pagamento...", true);
        Thread backgroundThread = new Thread(new Runnable() {
            String response = "";
            boolean isConnectionError = false;
            boolean isServerError = false;
            boolean isUnavailableEntity = false;

            @Override
            public void run() {
                GetAllConditiosPayment getAllConditionsPayment = new GetAllConditiosPayment();
                response = getAllConditionsPayment.processRequest(InitialMenuActivity.this.serverIp, InitialMenuActivity.this.serverPort, InitialMenuActivity.this.databaseName, InitialMenuActivity.this.databaseUser, InitialMenuActivity.this.databasePassword);

                if (this.response.equals(ResponseCodeConstants.GENERIC_ERROR)) {
                    this.isServerError = true;
                } else {
                    if (response.equals(ResponseCodeConstants.UNAVAILABLE_ENTITY)) {
                        this.isUnavailableEntity = true;
                    } else {
                        if (response.equals(ResponseCodeConstants.CONNECTION_ERROR)) {
                            this.isConnectionError = true;
                        } else {
                            // Any reply that is not one of the three codes is parsed as the
                            // condition list.
                            InitialMenuActivity.this.listConditionsPayment = JSONUtil.deserializeConditionPaymentList(response);
                        }
                    }
                }

                InitialMenuActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                        if (isConnectionError) {
                            Toast.makeText(InitialMenuActivity.this.getApplicationContext(), "Não foi possível conectar ao servidor. Verifique as configurações de rede e tente novamente.", Toast.LENGTH_LONG).show();
                        } else if (isServerError) {
                            Toast.makeText(InitialMenuActivity.this.getApplicationContext(), "Não foi possível conectar ao servidor. Verifique as configurações de rede e tente novamente.", Toast.LENGTH_LONG).show();
                        } else if (isUnavailableEntity) {
                            Toast.makeText(InitialMenuActivity.this.getApplicationContext(), "Nenhuma forma de Pagamento foi localizada", Toast.LENGTH_LONG).show();
                            InitialMenuActivity.this.openCloseRequest();
                        } else if (InitialMenuActivity.this.listConditionsPayment.size() <= 0) {
                            Toast.makeText(InitialMenuActivity.this.getApplicationContext(), "Não foi possível localizar nenhuma forma de Pagamento tente novamente ", Toast.LENGTH_LONG).show();
                            InitialMenuActivity.this.openCloseRequest();
                        } else {
                            // The raw condition JSON is forwarded, not listConditionsPayment.
                            InitialMenuActivity.this.openPaymentCardActivity(payCardVO, response, entityNumber);
                        }
                    }
                });
            }
        });
        backgroundThread.start();
    }

    /**
     * Hands the chosen card, entity number, officer and raw condition JSON to the payment screen
     * under fixed extra keys.
     */
    private void openPaymentCardActivity(PayCardVO payCardVO, String request, String entityNumber) {
        Intent intent = new Intent(this, PaymentCardActivity.class);
        intent.putExtra("payCardSelected", payCardVO);
        intent.putExtra("majorEntity", entityNumber);
        intent.putExtra("USER", this.officerVO);
        intent.putExtra("listConditionsPayment", request);
        intent.putExtra("activity", "InitialActivity");
        this.startActivityForResult(intent, 200);
    }

    /**
     * First step of bill printing: asks for the entity number on a numpad, then moves on to the
     * people count.
     */
    private void openPrintRequest() {
        //initiates a dialog
        final Dialog dialog = new Dialog(this);
        //setting the dialog content view return from xml layout
        dialog.setContentView(R.layout.template_numpad_layout);
        //setting the dialog title to return from string resource
        dialog.setTitle(R.string.label_dialog_print);
        //setting dialog as cancelable (in case the user presses the back button)
        dialog.setCancelable(true);
        //showing the dialog to user
        dialog.show();
        //getting the elements and setting them to appropriate variables
        final TextView tvCode = (TextView) dialog.findViewById(R.id.tvValue);
        tvCode.setText("");
        //getting the keypad and setting the textview to tvCode
        Numpad np = (Numpad) dialog.findViewById(R.id.numpad);
        np.setTv(tvCode);
        this.majorEntity = this.sharedPreferences.getString("major_entity", "Mesa");
        TextView description = (TextView) dialog.findViewById(R.id.tvDescription);
        description.setText(this.majorEntity + ":");
        Button btOk = (Button) dialog.findViewById(R.id.btOk);
        Button btBack = (Button) dialog.findViewById(R.id.btGenericLeft);
        btBack.setText(R.string.label_button_cancel);
        btBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        //setting the ok button to onclicklistener
        btOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //getting the table number
                String entityNumber = tvCode.getText().toString();
                if (entityNumber == null || entityNumber.length() == 0) {
                    //warns user about table not selected
                    Toast.makeText(InitialMenuActivity.this.getApplicationContext(), "Por favor, entre com o número da mesa.", Toast.LENGTH_LONG).show();
                } else {
                    dialog.cancel();
                    // The entity dialog closes before the people count opens, so only one numpad
                    // dialog is on screen at a time.
                    InitialMenuActivity.this.openTotalPeoplesForPrintRequest(entityNumber);
                }
            }
        });
    }

    /**
     * Second numpad step, asking for the number of people. An empty entry counts as "1" and an
     * entry of exactly "0" is refused and cleared; "Back" returns to the entity step.
     */
    private void openTotalPeoplesForPrintRequest(final String entityNumber) {
        //initiates a dialog
        final Dialog dialog = new Dialog(this);
        //setting the dialog content view return from xml layout
        dialog.setContentView(R.layout.template_numpad_layout);
        //setting the dialog title
        dialog.setTitle("Número de pessoas");
        //setting dialog as cancelable (in case the user presses the back button)
        dialog.setCancelable(true);
        //showing the dialog to user
        dialog.show();
        //getting the elements and setting them to appropriate variables
        final TextView tvCode = (TextView) dialog.findViewById(R.id.tvValue);
        tvCode.setText("");
        //getting the keypad and setting the textview to tvCode
        Numpad np = (Numpad) dialog.findViewById(R.id.numpad);
        np.setTv(tvCode);
        TextView description = (TextView) dialog.findViewById(R.id.tvDescription);
        description.setText(this.getString(R.string.label_dialog_quantity));
        Button btOk = (Button) dialog.findViewById(R.id.btOk);
        Button btBack = (Button) dialog.findViewById(R.id.btGenericLeft);
        btBack.setText(R.string.label_button_back);
        btBack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                InitialMenuActivity.this.openPrintRequest();
            }
        });
        //setting the ok button to onclicklistener
        btOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //getting the total of peoples
                String totalPleoples = tvCode.getText().toString();
                if (totalPleoples == null || totalPleoples.length() == 0) {
                    // For example, pressing OK with nothing typed prints the bill for one person.
                    totalPleoples = "1";
                    dialog.cancel();
                    InitialMenuActivity.this.openPrintConfirmationDialog(entityNumber, totalPleoples);
                } else {
                    if (totalPleoples.equals("0")) {
                        Toast.makeText(InitialMenuActivity.this.getApplicationContext(), "Por favor, entre com um número diferente de \"0\".", Toast.LENGTH_LONG).show();
                        tvCode.setText("");
                    } else {
                        dialog.cancel();
                        InitialMenuActivity.this.openPrintConfirmationDialog(entityNumber, totalPleoples);
                    }
                }
            }
        });
    }

    /**
     * Last confirmation before printing, quoting the entity label and number.
     */
    private void openPrintConfirmationDialog(final String entityNumber, final String totalPeoples) {
        final Dialog confirmationDialog = new Dialog(this);
        Button btYes = this.openConfirmationDialog(confirmationDialog, "Confirmação", "Confirma a impressão da conta do(a) " + majorEntity + " \"" + entityNumber + "\"?");
        btYes.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                confirmationDialog.cancel();
                InitialMenuActivity.this.printRequest(entityNumber, totalPeoples);
            }
        });
    }

    /**
     * Prints the bill in one of two ways. When the device manufacturer is "PAX", the bill data is
     * read from the database and printed on the built-in printer through the NeptuneLite library.
     * Otherwise the server is asked to print, which needs a signed-in officer.
     */
    private void printRequest(final String entityNumber, final String totalPeoples) {
        if (Build.MANUFACTURER.equals("PAX")) {
            final ProgressDialog dialog = ProgressDialog.show(this, "", "Realizando impressão...", true);
            Thread backgroundThread = new Thread(new Runnable() {
                PrintRequestInformations printRequestInformations = null;
                boolean isServerError = false;

                @Override
                public void run() {
                    try {
                        obvitia.br.infoluckserver.dao.DatabaseHelper databaseHelper = obvitia.br.infoluckserver.dao.DatabaseHelper.getInstance();
                        // Entity number and people count are parsed from the dialog text, and the
                        // call returns the company name, per-card product lines and totals used
                        // below.
                        this.printRequestInformations = databaseHelper.getProductsToPrint(InitialMenuActivity.this.serverIp, InitialMenuActivity.this.serverPort, InitialMenuActivity.this.databaseName, InitialMenuActivity.this.databaseUser, InitialMenuActivity.this.databasePassword, Integer.parseInt(entityNumber), 0, Integer.parseInt(totalPeoples));
                    } catch (Exception e) {
                        SaveExceptionUtil.save(e);
                        this.isServerError = true;
                    }

                    InitialMenuActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (isServerError) {
                                Toast.makeText(InitialMenuActivity.this.getApplicationContext(), "Erro durante solicitaçao de impressão de conta. Por favor, entre em contato com o fornecedor do aplicativo.", Toast.LENGTH_LONG).show();
                                dialog.dismiss();
                            } else {
                                // No card blocks means the entity has no open bill, so the user is
                                // sent back to choose another.
                                if (printRequestInformations.getProductsToPrintByCards().isEmpty()) {
                                    dialog.dismiss();
                                    Toast.makeText(InitialMenuActivity.this.getApplicationContext(), "Este cartão não possui conta em aberto. Por favor, selecione outro cartão.", Toast.LENGTH_LONG).show();
                                    InitialMenuActivity.this.openPrintRequest();
                                } else {
                                    // Printing is started from this UI callback but runs on its
                                    // own thread; results come back through printMessage.
                                    Thread printThread = new Thread(new Runnable() {
                                        public void run() {
                                            try {
                                                // The printer is obtained and initialised on every
                                                // print, so each receipt starts from a fresh printer
                                                // setup.
                                                IDAL idal = NeptuneLiteUser.getInstance().getDal(InitialMenuActivity.this.getApplicationContext());
                                                printer = idal.getPrinter();
                                                printer.init();

                                                printer.fontSet(EFontTypeAscii.FONT_16_32, EFontTypeExtCode.FONT_32_32);
                                                printer.step(5);
                                                String companyName = printRequestInformations.getCompanyName();
                                                // The company name is cut to 20 characters, so a
                                                // 25-character name prints only its first 20.
                                                printer.printStr(companyName.length() > 20 ? companyName.substring(0, 20) : companyName, null);

                                                printer.step(20);
                                                // The heading is indented by 130, and the indent is
                                                // set back to 0 before the following lines.
                                                printer.leftIndent(Short.parseShort("130"));
                                                printer.printStr("CONSUMO", null);
                                                printer.step(20);
                                                printer.leftIndent(Short.parseShort("0"));
                                                printer.step(1);

                                                printer.printStr("MESA " + entityNumber, null);
                                                printer.step(1);
                                                printer.spaceSet(Byte.parseByte("0"), Byte.parseByte("0"));
                                                printer.fontSet(EFontTypeAscii.FONT_8_32, EFontTypeExtCode.FONT_32_32);
                                                printer.printStr("Atendimento: " + printRequestInformations.getAtendId(), null);
                                                printer.step(1);
                                                // The entered time comes from the bill data and the
                                                // left time is the current clock, both in dd/MM/yyyy
                                                // HH:mm:ss.
                                                printer.printStr("Entrou     : " + simpleDateFormat.format(printRequestInformations.getStartDate()), null);
                                                printer.step(1);
                                                printer.printStr("Saiu       : " + simpleDateFormat.format(new Date()), null);
                                                printer.step(10);

                                                printer.fontSet(EFontTypeAscii.FONT_16_32, EFontTypeExtCode.FONT_32_32);
                                                printer.printStr("------------------------\n", null);
                                                printer.printStr("|PRODUTO               |\n", null);
                                                printer.printStr("------------------------\n", null);
                                                printer.printStr("|QTDE  |UNIT  |TOTAL   |\n", null);
                                                printer.printStr("------------------------", null);
                                                printer.step(10);

                                                // One block per card: the card number, then every
                                                // product with its description and a quantity x unit
                                                // price = line total row.
                                                for (ProductsToPrintByCard productsToPrintByCard : printRequestInformations.getProductsToPrintByCards()) {
                                                    printer.fontSet(EFontTypeAscii.FONT_8_32, EFontTypeExtCode.FONT_32_32);
                                                    printer.printStr("CARTAO No: " + productsToPrintByCard.getCardId(), null);
                                                    printer.step(10);
                                                    for (ProductsToPrint productsToPrint : productsToPrintByCard.getProductsToPrint()) {
                                                        printer.fontSet(EFontTypeAscii.FONT_16_32, EFontTypeExtCode.FONT_32_32);
                                                        String description = productsToPrint.getDescription();
                                                        // Descriptions longer than 22 characters are cut to
                                                        // the first 22, after a leading space.
                                                        printer.printStr(" " + (description.length() > 22 ? description.substring(0, 22) : description), null);
                                                        printer.step(1);
                                                        printer.fontSet(EFontTypeAscii.FONT_16_24, EFontTypeExtCode.FONT_32_32);
                                                        // The line total is worked out here. For quantity 2
                                                        // and unit price 4.5 the line reads " 2.00   x  4.50
                                                        // 9.00"; the extra space added for unit prices under
                                                        // 10 keeps the total column aligned.
                                                        printer.printStr(" " + generalDecimalFormat.format(productsToPrint.getQuantity()) + "   x  " + generalDecimalFormat.format(productsToPrint.getUnitPrice()) + "    " + (productsToPrint.getUnitPrice() < 10.0 ? " " : "") + generalDecimalFormat.format(productsToPrint.getQuantity() * productsToPrint.getUnitPrice()), null);
                                                        printer.step(1);
                                                    }

                                                    printer.step(9);
                                                    // A subtotal per card is printed only when the bill
                                                    // has more than one card.
                                                    if (printRequestInformations.getProductsToPrintByCards().size() > 1) {
                                                        printer.fontSet(EFontTypeAscii.FONT_16_32, EFontTypeExtCode.FONT_32_32);
                                                        printer.printStr("------------------------\n", null);
                                                        printer.step(1);
                                                        printer.fontSet(EFontTypeAscii.FONT_16_32, EFontTypeExtCode.FONT_32_32);
                                                        printer.printStr("SUBTOTAL       " + generalDecimalFormat.format(productsToPrintByCard.getSubTotal()), null);
                                                        printer.step(1);
                                                    }
                                                }
                                                printer.fontSet(EFontTypeAscii.FONT_16_32, EFontTypeExtCode.FONT_32_32);
                                                printer.printStr("------------------------\n", null);
                                                printer.step(1);
                                                printer.fontSet(EFontTypeAscii.FONT_32_48, EFontTypeExtCode.FONT_48_48);
                                                // The grand total comes from the bill data in a
                                                // larger font and is not summed from the printed
                                                // lines.
                                                printer.printStr("TOTAL     " + generalDecimalFormat.format(printRequestInformations.getTotal()), null);
                                                printer.step(20);
                                                printer.fontSet(EFontTypeAscii.FONT_8_32, EFontTypeExtCode.FONT_32_32);
                                                printer.printStr("Exemplo Sistemas", null);
                                                printer.step(1);
                                                printer.printStr("Tel.: (00) 0000-0000 / (00) 00000-0000", null);
                                                printer.step(20);
                                                printer.printStr("*Cupom nao fiscal*", null);
                                                printer.step(200);

                                                // start() sends the queued content and returns a
                                                // status code. statusCode2Str turns it into the
                                                // message shown.
                                                String status = statusCode2Str(printer.start());
                                                printMessage(status);
                                                dialog.dismiss();
                                            } catch (Exception e) {
                                                // Any exception while printing shows a generic
                                                // failure message; the exception is saved.
                                                printMessage("Falha ao imprimir.");
                                                dialog.dismiss();
                                                SaveExceptionUtil.save(e);
                                            }
                                        }
                                    });
                                    printThread.start();
                                }
                            }
                        }
                    });
                }
            });
            backgroundThread.start();
        } else if (this.officerVO == null) {
            //the print request carries the officer, as the other jobs do
            Toast.makeText(this.getApplicationContext(), "Por favor, selecione um usuário antes de continuar.", Toast.LENGTH_LONG).show();
        } else {
            // Server-side printing sends the entity number, people count and officer id and
            // expects only a status code back.
            final ProgressDialog dialog = ProgressDialog.show(this, "", "Solicitando impressão...", true);
            Thread backgroundThread = new Thread(new Runnable() {
                boolean isConnectionError = false;
                boolean isServerError = false;
                boolean isUnavailableEntity = false;

                @Override
                public void run() {
                    PrintRequest printRequest = new PrintRequest();
                    String response = printRequest.processRequest(InitialMenuActivity.this.serverIp, InitialMenuActivity.this.serverPort, InitialMenuActivity.this.databaseName, InitialMenuActivity.this.databaseUser, InitialMenuActivity.this.databasePassword, Integer.parseInt(entityNumber), Integer.parseInt(totalPeoples), InitialMenuActivity.this.officerVO.getId());
                    // The unavailable-entity flag is set on its own test. The UI callback then
                    // checks the connection flag first, then the server flag, then unavailability.
                    if (response.equals(ResponseCodeConstants.UNAVAILABLE_ENTITY)) {
                        this.isUnavailableEntity = true;
                    }
                    if (response.equals(ResponseCodeConstants.GENERIC_ERROR)) {
                        this.isServerError = true;
                    } else {
                        if (response.equals(ResponseCodeConstants.CONNECTION_ERROR)) {
                            this.isConnectionError = true;
                        }
                    }

                    InitialMenuActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            dialog.dismiss();
                            if (isConnectionError) {
                                Toast.makeText(InitialMenuActivity.this.getApplicationContext(), "Não foi possivel conectar ao servidor. Verifique as configurações de rede e tente novamente.", Toast.LENGTH_LONG).show();
                            } else if (isServerError) {
                                Toast.makeText(InitialMenuActivity.this.getApplicationContext(), "Erro durante solicitação de impressão de conta. Por favor, entre em contato com o fornecedor do aplicativo.", Toast.LENGTH_LONG).show();
                            } else if (isUnavailableEntity) {
                                Toast.makeText(InitialMenuActivity.this.getApplicationContext(), "Este(a) " + majorEntity + " não possui conta em aberto. Por favor, selecione outro(a) " + majorEntity + ".", Toast.LENGTH_LONG).show();
                                // An entity without an open bill restarts the print dialog.
                                InitialMenuActivity.this.openPrintRequest();
                            } else {
                                Toast.makeText(InitialMenuActivity.this.getApplicationContext(), "Solicitação realizada com sucesso!", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
            backgroundThread.start();
        }
    }

    /**
     * Shows a message from any thread by posting the toast through runOnUiThread.
     */
    public void printMessage(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(InitialMenuActivity.this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Maps printer status codes to user messages. 0, 1 and 2 get their own texts, the listed group
     * shares the generic failure text, and any other code, for example 5, gives an empty string.
     */
    public String statusCode2Str(int status) {
        String res;
        switch (status) {
            case 0:
                res = "Impressão realizada com sucesso!";
                break;
            case 1:
                res = "Falha ao comunicar com a impressora.";
                break;
            case 2:
                res = "Impressora sem papel.";
                break;
            case 3:
            case 4:
            case 8:
            case 9:
            case 240:
            case 252:
            case 254:
                res = "Falha ao imprimir.";
                break;
            default:
                res = "";
                break;
        }
        return res;
    }

    /**
     * Checks the web service by reading the stored server address and sending one GET to its
     * status path. A single-button dialog shows the outcome.
     */
    public void TestServices() {
        this.sharedPreferences = this.getSharedPreferences("obvitia_mobile_settings", MODE_PRIVATE);
        this.serverIp = this.sharedPreferences.getString("server_ip", "999.999.999.999");
        // Back and search are ignored, so this progress dialog stays on screen until the reply or
        // error listener cancels it.
        ProgressDialog dialog = new ProgressDialog(this) {
            public boolean onSearchRequested() {
                return false;
            }

            @Override
            public void onBackPressed() {
                // Do nothing
            }
        };

        dialog.setMessage("Testando comunicação com o servidor");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // A one-element array lets the anonymous listeners below write the status text, because
        // Java only lets them capture effectively final locals.
        final String serviceStatus[] = {""};
        serviceStatus[0] = "Não possível conectar ao Webservices";
        // The queue serves this one check and is stopped once its reply or error arrives.
        final RequestQueue queue = Volley.newRequestQueue(this);
        String url = "http://" + this.serverIp + ":6970/status";

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                        dialog.cancel();
                        serviceStatus[0] = response;
                        // Any reply containing "ok" anywhere counts as success. Every other reply
                        // shows the same failure text as a network error.
                        if (response.contains("ok")) {
                            serviceStatus[0] = "Webservices Conectado com sucesso ";
                            final Dialog dialogInf = new Dialog(InitialMenuActivity.this);
                            Button btYes = openConfirmationDialogInf(dialogInf, "Resposta do Serviço", serviceStatus[0]);
                            btYes.setOnClickListener(new OnClickListener() {
                                public void onClick(View v) {
                                    //cancels the dialog
                                    dialogInf.cancel();
                                }
                            });
                        } else {
                            final Dialog dialogInf = new Dialog(InitialMenuActivity.this);
                            Button btYes = openConfirmationDialogInf(dialogInf, "Resposta do Serviço", "Não foi possível conectar ao WebServices");
                            btYes.setOnClickListener(new OnClickListener() {
                                public void onClick(View v) {
                                    //cancels the dialog
                                    dialogInf.cancel();
                                }
                            });
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors and error HTTP statuses end up here. The queue is stopped and the
                // progress dialog cancelled, as on success.
                queue.stop();
                dialog.cancel();
                final Dialog dialogInf = new Dialog(InitialMenuActivity.this);
                Button btYes = openConfirmationDialogInf(dialogInf, "Resposta do Serviço", "Não foi possível conectar ao WebServices");
                btYes.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        //cancels the dialog
                        dialogInf.cancel();
                    }
                });
            }
        });

        // Adding the request starts it; Volley calls the listeners above on the main thread, so
        // they can show dialogs directly.
        queue.add(stringRequest);
    }
}
