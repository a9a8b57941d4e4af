/*
 * Runs the order screen for one entity. onCreate reads the settings and opens the entity numpad.
 * That numpad's OK leads to the code numpad or to the group and item dialogs, and from an item to
 * a quantity dialog whose buttons append ItemVO rows to selectedItemsList. The dialogs pass data
 * through shared fields rather than return values: selectedItemsList, the isCombo and
 * isComposition flags, the entity and card text views, and subtotal are read and written by
 * whichever dialog is open. Sending runs send, which filters remarks and checks the entity and
 * card numbers, then sendRequestApi, whose returned body saveRequestApi posts with up to three
 * attempts; a 201 or 208 status finishes the activity.
 */
package obvitia.br.infoluckmobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.text.style.ScaleXSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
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
import obvitia.br.infoluckmobile.model.DatabaseHelper;
import obvitia.br.infoluckmobile.model.bean.Group;
import obvitia.br.infoluckmobile.model.bean.Item;
import obvitia.br.infoluckmobile.model.bean.Remark;
import obvitia.br.infoluckmobile.util.JSONUtil;
import obvitia.br.infoluckmobile.util.TokenUtil;
import obvitia.br.infoluckmobile.vo.ItemVO;
import obvitia.br.infoluckmobile.vo.OfficerVO;
import obvitia.br.infoluckmobile.vo.RemarkVO;
import obvitia.br.infoluckmobile.widget.Numpad;
import obvitia.br.infoluckmobile.widget.NumpadCode;
import obvitia.br.infoluckserver.apiservice.SendRequestApi;
import obvitia.br.infoluckserver.service.GetPriceFromAEntity;
import obvitia.br.infoluckserver.service.GetToken;
import obvitia.br.infoluckserver.service.SendToQueue;
import obvitia.br.infoluckserver.vo.ProductQuestionVO;
import obvitia.br.infoluckserver.vo.QuestionsAnswersVO;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Order entry screen: picks a table or card entity, adds items through group and item dialogs, and
 * keeps the subtotal, including fractional pricing and the optional service rate.
 * <p>
 * Builds an order from dialogs chained group, letter, item and quantity. Selected items collect in
 * selectedItemsList, shown through itemListAdpter.
 * <p>
 * Screen where items are picked by group or by code and added to selectedItemsList. It also
 * listens for list clicks, view clicks and dialog dismissal.
 * <p>
 * Builds the list of selected products from typed codes, groups and quantity dialogs.
 * <p>
 * Activity that collects an entity number, client details and people count through a chain of
 * dialogs. The server settings and officer fields are passed to every service request.
 * <p>
 * Activity that builds selectedItemsList through a chain of dialogs for people count, card number,
 * remarks and quantities.
 * <p>
 * This class is responsible for adding and removing items of a request
 * <p>
 * Screen where the user builds an order of items, picks the entity and card numbers, and posts the
 * order as JSON to the server at serverIp on port 6970.
 * <p>
 * Screen that builds an order item list. It also walks an item through its product questions, one
 * dialog per question, and renders the grids and lists used on the way.
 */
public class AddItemActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener,
        DialogInterface.OnDismissListener {
    private Button btAdd;
    private Button btAddEntity;
    private Button btSend;
    private CheckBox cbServiceRate;
    /**
     * Client name from the client info dialog. It is null until that dialog's OK, or a tap on its
     * quantity, stores the typed text, and it is passed unchanged to SendRequestApi with the
     * order.
     */
    private String clientName;
    /**
     * Plain "0.00" pattern used for the entity price in the code dialog title; callers swap the
     * dot for a comma after formatting, so 12.5 shows as "12,50".
     */
    private DecimalFormat codeDecimalFormat;
    /**
     * Every group from the local database, reloaded each time a group dialog opens. The image grid
     * indexes it directly by click position, so its order must match the order given to
     * ImageAdapter.
     */
    private List<Group> completeGroupList;
    /**
     * These three database settings come from preferences and go, together with serverIp and
     * serverPort, into every GetPriceFromAEntity, SendToQueue, GetToken and SendRequestApi call.
     */
    private String databaseName;
    private String databasePassword;
    private String databaseUser;
	// Data base handler
    private DatabaseHelper db;
    /**
     * Price returned by GetPriceFromAEntity for the current entity. openCodeDialog shows it in the
     * title when isCheckEntityValue is set, and a value of exactly 0.00 keeps the numpad's queue
     * button disabled.
     */
    private double entityPrice;
    /**
     * Text size applied to each ImageAdapter cell; preference "font_group_size", default 10.
     */
    private Integer fontGroupSize;
    /**
     * Currency pattern for prices and the subtotal; most callers replace the dot with a comma
     * after formatting, for example 49.5 becomes "R$49,50".
     */
    private DecimalFormat generalDecimalFormat;
    private GroupAdapter groupAdapter;
    /**
     * When true, confirming an entity number first asks the server for that entity's price before
     * the item dialogs open, and the code dialog shows the price.
     */
    private boolean isCheckEntityValue;
    /**
     * Read from preference key "medium". True bills each fractional part at its own share of its
     * price; false bills every part at the largest share in its fractional group (see
     * calculateItemPrice). The value is also sent with the order.
     */
    private boolean isCriteriaIndividual;
    /**
     * Chooses whether adding starts at the code numpad or at the group dialogs. When false, the
     * group dialogs hide their Back button, whose only action is to return to the code numpad.
     */
    private boolean isPerformsWithCode;
    private ItemAdapter itemAdapter;
	// Items list adapter
    private ItemListAdapter<String> itemListAdpter;
    /**
     * Groups currently shown in the list-layout grid. Its click handler indexes this list, so it
     * must always be the same list given to the current GroupAdapter; the search watcher replaces
     * both together.
     */
    private List<Group> listGroupsFilter;
    /**
     * Items currently shown in the list-layout item grid, kept in step with itemAdapter by the
     * search watcher so click positions resolve to the visible item.
     */
    private List<Item> listItemsFilter;
    private ListView lvSelectedItems;
    /**
     * Display names for the two order keys, defaulting to "Mesa" and "Cartão"; they label the main
     * screen and the numpad titles and are inserted into error messages.
     */
    private String majorEntity;
    private String minorEntity;
    /**
     * The logged-in user passed in the "USER" extra; its name is shown on screen and its id is
     * sent with the queue and order requests.
     */
    private OfficerVO officerVO;
	// Fractional quantity radio button list sizes
    private String productSizes;
	/** Response body of the last request */
    private String responseBody;
    /**
     * Client document number. The client info dialog hides its field and its OK resets this to "",
     * but it is still sent with the order.
     */
    private String rg;
    private RelativeLayout rlCardInfo;
	// Define the list of selected items on layout
	/** Items used to build all items selected unformated json */
    private List<ItemVO> selectedItemsList;
	/** Class that manages requests */
    private SendRequestApi sendRequestApi;
    /**
     * Host used for every server call. The service classes also receive serverPort, while
     * saveRequestApi builds its URL with this host and the fixed port 6970.
     */
    private String serverIp;
    private String serverPort;
    /**
     * Multiplier built from the whole-percent preference: 10 gives 0.10 + 1.0 = 1.1. setTvSubtotal
     * applies it only while cbServiceRate is checked.
     */
    private float serviceRate;
    private SharedPreferences sharedPreferences;
    /**
     * When true, confirming the entity (without a price check) opens the people-count numpad
     * before the item dialogs.
     */
    private boolean showPeopleQuantity;
    /**
     * Built lazily on the first send as "<Wi-Fi IPv4>_<current millis>" and then reused for later
     * sends from this activity.
     */
    private String transactionId;
    /**
     * Built once in onCreate and sent with every order from this activity, alongside
     * transactionId.
     */
    private String transactionIdSendRequest;
    private TextView tvCardNumber;
    private TextView tvEntityNumber;
    private TextView tvMajorEntity;
    private TextView tvMinorEntity;
	// Text shown while no item is selected
    private TextView tvNothingItem;
    /**
     * Shared EditText reference: each numeric entry dialog (people count, manual quantity, remark
     * price) reassigns it to its own field. The OK handlers read the field, so opening another
     * such dialog in between repoints it.
     */
    private EditText tvPriceRemark;
    private TextView tvServiceRate;
    private TextView tvSubtotal;
    private TextView tvUsername;
    /**
     * Sum of row prices before the service rate. calculateTotalPrice rebuilds it, and
     * ItemListAdapter also zeroes it when it renders the first row.
     */
    private double subtotal = 0.0;
	/** Indicates if the request was successful */
    private boolean onSuccessRequest = false;
    /**
     * These three flags are set on background threads from server replies and read in the
     * runOnUiThread block that follows. onDismiss clears the first two when the progress dialog
     * closes; isCardInUse is cleared where it is handled.
     */
    private boolean isUnavailableCard = false;
    private boolean isUnavailableEntity = false;
    private boolean isCardInUse = false;
    /**
     * Whether orders carry a separate card number. When false, the card panel is hidden and the
     * entity number is sent as the card id too.
     */
    private boolean hasCard = true;
    /**
     * Gates direct sending from the quantity dialog: when false its Send button is dimmed, and the
     * add-and-check and addProducts paths return to the group dialogs after adding.
     */
    private boolean enableDirectSend = true;
    /**
     * When set (with a card in use), sending first asks for a card number in openAddCardDialog
     * instead of showing the yes/no confirmation.
     */
    private boolean selectCardToSend = true;
    private boolean enableClientInfo = true;
    /**
     * Picks the list-layout item grid with search over the image grid; enableGroupList does the
     * same for groups.
     */
    private boolean enableItemList = true;
    private boolean enableGroupList = true;
    /**
     * People count sent with the order. Both people dialogs and the client info dialog's plus and
     * minus buttons write it.
     */
    private int quantityPeople = 0;
	//*****************************************COMPOSITION ITEM VARS********************************************//
	// Composition option boolean
    private boolean isComposition = false;
	//******************************END COMPOSITION ITEM VARS**********************************************//
	//********************************COMBO ITEM VARS****************************************************//
    private boolean isCombo = false;
	//******************************END COMBO ITEM VARS**********************************************//
    String modeDisplay = "";
    /**
     * Column count for the list-layout grids, kept as text and parsed with Integer.parseInt
     * whenever one of those dialogs opens, so a non-numeric preference throws there; default "2".
     */
    String columnGrid = "";
	/** A variable used to request again to the server case the first request ended with failure */
    Integer[] qtySendRequestApi = {1};
    /**
     * Parts of the last server reply split on ':'; element 1 becomes responseBody.
     */
    private String[] responseRet = new String[3];
    /**
     * True when the last reply had no ':'. The error dialog's OK then leaves the entity and card
     * numbers untouched.
     */
    private boolean exceptionResponse = false;
    /**
     * Count of included answers on the question dialog now open; it is reset when each step opens
     * and recounted on every tap.
     */
    Integer qtyAnswerSelected = 0;

    /**
     * Loads the settings, binds the main views, builds the per-activity transaction id and opens
     * the entity numpad. The numpad is opened in start mode, so its Cancel finishes the activity
     * instead of returning to an empty screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_items_layout);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The "USER" extra must be present and hold an OfficerVO; getExtras() or the cast fails
        // otherwise.
        officerVO = (OfficerVO) getIntent().getExtras().getSerializable("USER");

        tvUsername = (TextView) findViewById(R.id.tvUsername);
        tvUsername.setText(officerVO.getName());

        btAdd = (Button) findViewById(R.id.btAdd);
        btAdd.setOnClickListener(this);

        btSend = (Button) findViewById(R.id.btSend);
        btSend.setOnClickListener(this);

        btAddEntity = (Button) findViewById(R.id.btAddEntity);
        btAddEntity.setOnClickListener(this);

        tvEntityNumber = (TextView) findViewById(R.id.tvEntityNumber);
        tvCardNumber = (TextView) findViewById(R.id.tvCardNumber);
        tvSubtotal = (TextView) findViewById(R.id.tvSubtotal);
        tvNothingItem = (TextView) findViewById(R.id.tvNothingItem);
        tvServiceRate = (TextView) findViewById(R.id.tvServiceRate);
        cbServiceRate = (CheckBox) findViewById(R.id.cbServiceRate);
        // The service rate box starts checked, so the first subtotal includes the rate. onDismiss
        // unchecks it after a successful send.
        cbServiceRate.setChecked(true);
        cbServiceRate.setOnClickListener(this);

        // All settings come from the private "obvitia_mobile_settings" store; each default below
        // applies when its key is absent.
        sharedPreferences = getSharedPreferences("obvitia_mobile_settings", Context.MODE_PRIVATE);
        int serviceRatePref = sharedPreferences.getInt("service_rate", 10);
        tvServiceRate.setText("+"+serviceRatePref+"%");
        // Example: a stored rate of 15 shows "+15%" and gives serviceRate = 0.15 + 1.0 = 1.15.
        serviceRate = serviceRatePref * 0.01F + 1.0F;
        generalDecimalFormat = new DecimalFormat("R$#0.00");
        codeDecimalFormat = new DecimalFormat("0.00");
        fontGroupSize = sharedPreferences.getInt("font_group_size", 10);
        serverIp = sharedPreferences.getString("server_ip", "999.999.999.999");
        serverPort = sharedPreferences.getString("server_port", "5432");
        databaseName = sharedPreferences.getString("database_name", "");
        databaseUser = sharedPreferences.getString("database_user", "");
        databasePassword = sharedPreferences.getString("database_password", "");
        majorEntity = sharedPreferences.getString("major_entity", "Mesa");
        minorEntity = sharedPreferences.getString("minor_entity", "Cartão");
        hasCard = sharedPreferences.getBoolean("has_card", true);
        showPeopleQuantity = sharedPreferences.getBoolean("show_people_quantity", false);
        enableClientInfo = sharedPreferences.getBoolean("enable_client_info", false);
        enableItemList = sharedPreferences.getBoolean("enable_item_list", false);
        enableGroupList = sharedPreferences.getBoolean("enable_group_list", false);
        // The key name "medium" is the one stored for the fraction pricing criteria.
        isCriteriaIndividual = sharedPreferences.getBoolean("medium", true);
        isCheckEntityValue = sharedPreferences.getBoolean("check_entity_value", false);
        isPerformsWithCode = sharedPreferences.getBoolean("performs_with_code", true);
        selectCardToSend = sharedPreferences.getBoolean("select_card_to_send", true);
        // Display mode and column count are read as strings; columnGrid is parsed later by each
        // list dialog.
        productSizes = sharedPreferences.getString("product_sizes", "P|M|G");
        modeDisplay = sharedPreferences.getString("display_mode_config", "clear");
        columnGrid = sharedPreferences.getString("display_column_qtd", "2");
        // Starts transactionIdSendRequest with the date as yyyyMMdd, for example 8 digits.
        SimpleDateFormat sdF = new SimpleDateFormat("yyyyMMdd");
        Date date = new Date();
        transactionIdSendRequest = sdF.format(date).replace(" ", "");
        Random random = new Random();
        // The loop runs for i = 0 to 15, appending 16 random digits, so the finished id is 24
        // characters long.
        for (int i = 0; i <= 15; i++) {
            int aleat = random.nextInt(10);
            transactionIdSendRequest += String.valueOf(aleat);
        }

        tvMajorEntity = (TextView) findViewById(R.id.tvMajorEntity);
        tvMajorEntity.setText(majorEntity+":");
        tvMinorEntity = (TextView) findViewById(R.id.tvMinorEntity);
        tvMinorEntity.setText(minorEntity+":");

        rlCardInfo = (RelativeLayout) findViewById(R.id.rlCardInfo);
        // With no card, the card panel is hidden and the send paths use the entity number as the
        // card id.
        if (!hasCard) {
            rlCardInfo.setVisibility(RelativeLayout.GONE);
        }

        selectedItemsList = new ArrayList<ItemVO>();
        lvSelectedItems = (ListView) findViewById(R.id.lvSelectedItems);
        lvSelectedItems.setOnItemClickListener(this);

        // The adapter wraps the same list object as selectedItemsList, so every add, remove or
        // clear on that list appears once notifyDataSetChanged is called.
        itemListAdpter = new ItemListAdapter<String>(getApplicationContext(), R.layout.add_items_list_layout, selectedItemsList);
        lvSelectedItems.setAdapter(itemListAdpter);

        // Local database for groups, items, remarks and compositions; all lookups in the dialogs
        // go through it on the UI thread.
        db = new DatabaseHelper(this);
        // Start mode: Cancel finishes the activity, and OK continues into the price check, the
        // people count or the item dialogs.
        openAddEntityDialog(true, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /*
     * Fractional items (half, third, quarter, e.g. pizza) are priced either individually
     * or, when the criteria is not individual, by the highest fraction price in the same fractional group.
     * */
    private double calculateItemPrice(ItemVO itemVO) {
        // Adds up the prices of the remarks marked included on this row; the sum is added once to
        // the row whatever its quantity.
        double remkarVOPrice = 0.0;
        for(RemarkVO remarkVO : itemVO.getRemarkList()) {
            if (remarkVO.isIncluded()) {
                remkarVOPrice = remkarVOPrice + remarkVO.getPrice();
            }
        }

        // Under the group criteria, a half is billed at the largest half-share among rows of the
        // same fractional group. Example: halves of a 40.00 and a 50.00 item give max(20, 25) = 25
        // for each half, 50 for the pair, where individual pricing gives 20 + 25 = 45.
        double finalHalfPrice = 0.0;
        for (ItemVO itemVO_ : selectedItemsList) {
            if (itemVO_.getFractionalGroupId() == itemVO.getFractionalGroupId()) {
                if (!isCriteriaIndividual) {
                    if (itemVO_.getQuantity() == 0.5) {
                        if ((itemVO_.getPrice()/2) > finalHalfPrice)
                            finalHalfPrice = itemVO_.getPrice()/2;
                    }
                }
            }
        }

        // Thirds match rows whose quantity is exactly 0.333, the literal the dialogs store for
        // 1/3. They are compared by price / 3 but stored as price * 0.333333. Example: a 36.00
        // third gives 11.999988.
        double finalOneThirdPrice = 0.0;
        for (ItemVO itemVO_ : selectedItemsList) {
            if (itemVO_.getFractionalGroupId() == itemVO.getFractionalGroupId()) {
                if (!isCriteriaIndividual) {
                    if (itemVO_.getQuantity() == 0.333) {
                        if ((itemVO_.getPrice()/3) > finalOneThirdPrice)
                            finalOneThirdPrice = itemVO_.getPrice() * 0.333333;
                    }
                }
            }
        }

        // Quarters match quantity 0.25 exactly. Example: 48.00 and 40.00 quarters give max(12, 10)
        // = 12 per quarter.
        double finalQuarterPrice = 0.0;
        for (ItemVO itemVO_ : selectedItemsList) {
            if (itemVO_.getFractionalGroupId() == itemVO.getFractionalGroupId()) {
                if (!isCriteriaIndividual) {
                    if (itemVO_.getQuantity() == 0.25) {
                        if ((itemVO_.getPrice()/4) > finalQuarterPrice)
                            finalQuarterPrice = itemVO_.getPrice()/4;
                    }
                }
            }
        }

        // Only the three exact fraction literals take the fractional branches; any other quantity,
        // including weights typed by hand, is billed as price times quantity.
        double finalPrice;
        if (itemVO.getQuantity() == 0.5) {
            if (isCriteriaIndividual)
                finalPrice = (itemVO.getPrice() * itemVO.getQuantity()) + remkarVOPrice + itemVO.getRemarkPrice();
            else
                finalPrice = finalHalfPrice + remkarVOPrice + itemVO.getRemarkPrice();
        }
        else if (itemVO.getQuantity() == 0.333) {
            if (isCriteriaIndividual)
                finalPrice = (itemVO.getPrice() * itemVO.getQuantity()) + remkarVOPrice + itemVO.getRemarkPrice();
            else
                finalPrice = finalOneThirdPrice + remkarVOPrice + itemVO.getRemarkPrice();
        }
        else if (itemVO.getQuantity() == 0.25) {
            if (isCriteriaIndividual)
                finalPrice = (itemVO.getPrice() * itemVO.getQuantity()) + remkarVOPrice + itemVO.getRemarkPrice();
            else
                finalPrice = finalQuarterPrice + remkarVOPrice + itemVO.getRemarkPrice();
        }
        else {
            // Example: price 12.50, quantity 3, one included remark of 1.00 and a free-text remark
            // price of 2.00 give 37.50 + 1.00 + 2.00 = 40.50.
            finalPrice = (itemVO.getPrice() * itemVO.getQuantity()) + remkarVOPrice + itemVO.getRemarkPrice();
        }

        return finalPrice;
    }

    private void calculateTotalPrice() {
        // Rebuilt from zero on every call, so repeated calls do not accumulate.
        subtotal = 0.0;

        for(ItemVO itemVO : selectedItemsList){
            // A row counts when it has a price or is not a combo dependency. Zero-priced
            // dependency rows added from question answers are skipped; composition component rows
            // (price 0, not dependencies) still add their remark prices.
            if ((itemVO.getPrice() > 0.0) || !itemVO.isDependencyCombo()) {
                subtotal = subtotal + calculateItemPrice(itemVO);
            }
        }

        // Shows the sum, multiplied by serviceRate when the box is checked.
        setTvSubtotal(subtotal);
    }

    /**
     * Group picker as a plain text grid with a search box. A chosen group with items opens its
     * item dialog; Back returns to the code numpad.
     */
    private void openGroupsListLayoutDialog() {
        // Throws NumberFormatException if the column preference is not an integer.
        Integer numColumn = Integer.parseInt(columnGrid);
        // Both lists start as the same full list, so clicks before any search index the full list.
        completeGroupList = db.findAllGroups();
        listGroupsFilter = completeGroupList;
        // se não tem nenhum grupo disponível
        if (completeGroupList == null || completeGroupList.size() == 0) {
            Toast.makeText(getApplicationContext(), R.string.label_dialog_noAvailableGroup, Toast.LENGTH_SHORT).show();
        }
        else {
            final Dialog dialog = new Dialog(AddItemActivity.this);
            dialog.setContentView(R.layout.simple_two_buttons_dialog_grid_no_image);
            dialog.setTitle(R.string.lbGrupos);
            dialog.setCancelable(true);
            // The dialog fills the screen; the soft input is requested hidden for the window and
            // then toggled, so the keyboard state depends on what was showing before.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            dialog.show();

            final GridView grid = (GridView) dialog.findViewById(R.id.gvGrid);
            grid.setNumColumns(numColumn);

            if (modeDisplay.equalsIgnoreCase("dark")) {
                grid.setBackgroundColor(Color.GRAY);
            }
            // The adapter receives the list itself, so its positions match listGroupsFilter as
            // long as both are replaced together.
            groupAdapter = new GroupAdapter(completeGroupList);
            grid.setAdapter(groupAdapter);

            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Indexes the filtered list, because the grid may be showing search results
                    // rather than every group.
                    Group selectedGroup = listGroupsFilter.get(position);

                    // A group counts as empty when no item initial letters are found for its code;
                    // the dialog then stays open with a toast naming the group.
                    List<String> initialLetterList = db.findAllItemInitialLetters(selectedGroup.getCode());
                    if ((initialLetterList == null) || (initialLetterList.size() == 0)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.label_dialog_noAvailableItem).replace("{0}", selectedGroup.getShortDescription()), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        dialog.cancel();
                        openInitialLetterDialog(selectedGroup, initialLetterList);
                    }
                }
            });

            Button btBack = (Button) dialog.findViewById(R.id.btGenericLeft);
            // Without code mode there is no numpad to go back to, so both the Back button and its
            // container are hidden.
            if (!isPerformsWithCode) {
                LinearLayout llGenericLeft = (LinearLayout) dialog.findViewById(R.id.llGenericLeft);
                llGenericLeft.setVisibility(LinearLayout.GONE);
                btBack.setVisibility(Button.GONE);
            }
            else {
                btBack.setText(R.string.label_button_back);
                // Back cancels this dialog before opening the numpad, so only one dialog is
                // showing.
                btBack.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.cancel();
                        openCodeDialog();
                    }
                });
            }

            Button btCancel = (Button) dialog.findViewById(R.id.btGenericRight);
            btCancel.setText(R.string.label_button_cancel);
            btCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            // Runs on every keystroke, rebuilding the filter from the full list.
            final EditText etsearch = (EditText) dialog.findViewById(R.id.etItemSearch);
            etsearch.addTextChangedListener(new TextWatcher() {
                int textlength = 0;

                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The match is a case-insensitive substring test on trimmed text. Descriptions
                    // shorter than the raw typed length are skipped before that test. Example:
                    // typing "pi" keeps "Pizzas" and "Espiga" but not "P".
                    listGroupsFilter = new ArrayList<Group>();
                    textlength = etsearch.getText().length();
                    for (int i = 0; i < completeGroupList.size(); i++) {
                        if (textlength <= completeGroupList.get(i).getShortDescription().length()) {
                            Log.d("ertyyy", completeGroupList.get(i).getShortDescription().toLowerCase().trim());
                            if (completeGroupList.get(i).getShortDescription().toLowerCase().trim().contains(etsearch.getText().toString().toLowerCase().trim())) {
                                listGroupsFilter.add(completeGroupList.get(i));
                            }
                        }
                    }

                    // An empty search box restores the full list object.
                    if (textlength == 0) {
                        listGroupsFilter = completeGroupList;
                    }

                    // A fresh adapter is set on every keystroke so the adapter and
                    // listGroupsFilter always refer to the same list.
                    groupAdapter = new GroupAdapter(listGroupsFilter);
                    grid.setAdapter(groupAdapter);
                    groupAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Group picker as an image grid with no search. Each cell shows the group's icon from external
     * storage, or the bookmark drawable when the group code is negative.
     */
    private void openGroupsGridLayoutDialog() {
        completeGroupList = db.findAllGroups();

        if (completeGroupList == null || completeGroupList.size() == 0) {
            Toast.makeText(getApplicationContext(), R.string.label_dialog_noAvailableGroup, Toast.LENGTH_SHORT).show();
        } else {

            final Dialog dialog = new Dialog(AddItemActivity.this);
            dialog.setContentView(R.layout.simple_two_buttons_dialog_grid_layout);
            dialog.setTitle(R.string.lbGrupos);
            dialog.setCancelable(true);

            dialog.show();

            List<String> iconResourceList = new ArrayList<String>();
            List<String> itemNameList = new ArrayList<String>();
            List<Integer> itemIdList = new ArrayList<Integer>();

            // The three lists are filled in one pass, so position n in each describes the same
            // group.
            for (Group group : completeGroupList) {
                // Each group's icon is read from external storage as obvitia_mobile/icons/<group
                // code>.png.
                iconResourceList.add(Environment.getExternalStorageDirectory().getPath() + "/obvitia_mobile/icons/" + group.getCode()
                        + ".png");
                itemNameList.add(group.getShortDescription().trim());
                // The group code is boxed as an Integer because ImageAdapter only uses it to pick
                // between the icon file and the bookmark drawable.
                itemIdList.add(Integer.valueOf(group.getCode()));
            }

            final GridView grid = (GridView) dialog.findViewById(R.id.gvGrid);
            grid.setAdapter(new ImageAdapter(iconResourceList, itemNameList, itemIdList));

            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Unlike the list version there is no filtering, so the click position indexes
                    // completeGroupList directly.
                    Group selectedGroup = completeGroupList.get(position);

                    List<String> initialLetterList = db.findAllItemInitialLetters(selectedGroup.getCode());
                    if ((initialLetterList == null) || (initialLetterList.size() == 0)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.label_dialog_noAvailableItem).replace("{0}", selectedGroup.getShortDescription()), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        dialog.cancel();
                        openInitialLetterDialog(selectedGroup, initialLetterList);
                    }
                }
            });

            Button btBack = (Button) dialog.findViewById(R.id.btGenericLeft);
            if (!isPerformsWithCode) {
                LinearLayout llGenericLeft = (LinearLayout) dialog.findViewById(R.id.llGenericLeft);
                llGenericLeft.setVisibility(LinearLayout.GONE);
                btBack.setVisibility(Button.GONE);
            }
            else {
                btBack.setText(R.string.label_button_back);
                btBack.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.cancel();
                        openCodeDialog();
                    }
                });
            }

            Button btCancel = (Button) dialog.findViewById(R.id.btGenericRight);
            btCancel.setText(R.string.label_button_cancel);
            btCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
        }
    }

    private void openInitialLetterDialog(Group group, List<String> initialLetterList) {
        // The letter step is bypassed: both branches open the items of the whole group with an
        // empty letter and hasOnlyOneLetter set to true, so Back from the items goes to the group
        // dialogs.
        if (enableItemList) {
            openItemsListLayoutDialog(group, "", true);
        }
        else {
            openItemsGridLayoutDialog(group, "", true);
        }
    }

	/**
	 * Item picker as an image grid for one group and letter. Plain items go to the quantity
	 * dialog. Composition items are added straight to an empty order as a combo head (no
	 * components found) or as a composition head followed by its components.
	 */
	private void openItemsGridLayoutDialog(Group group, final String initialLetter, final boolean hasOnlyOneLetter) {

		// Items are filtered by group code, initial letter and the group's caster value; an empty
		// letter is passed by openInitialLetterDialog.
		final List<Item> completeItemList = db.findItemsFromAGroupCodeAndInitialLetter(group.getCode(), initialLetter, group.getCaster());

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.simple_two_buttons_dialog_grid_layout);
		dialog.setTitle(group.getShortDescription());
		dialog.setCancelable(true);
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		dialog.show();

		List<String> iconResourceList = new ArrayList<String>();
		List<String> itemNameList = new ArrayList<String>();
		List<Integer> itemIdList = new ArrayList<Integer>();

		// Every cell uses the group's icon file, not a per-item icon; a negative item code shows
		// the bookmark drawable instead.
		for (Item item : completeItemList) {
			iconResourceList.add(Environment.getExternalStorageDirectory().getPath() + "/obvitia_mobile/icons/" + String.valueOf(group.getCode()) + ".png");
			itemNameList.add(item.getShortDescription());
			itemIdList.add(Integer.valueOf(item.getCode()));
		}

		GridView grid = (GridView) dialog.findViewById(R.id.gvGrid);
		grid.setAdapter(new ImageAdapter(iconResourceList, itemNameList, itemIdList));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The click position indexes the full list because this grid has no search.
				Item selectedItem = completeItemList.get(position);
				if(selectedItem.isComposition())
				{
					// Combos and compositions may only start a new order; otherwise the toast asks
					// the user to send or clear the current one.
					if(selectedItemsList.isEmpty())
					{
						List<Item> items = db.findItemCompositionsFromCodeItem(selectedItem.getCode());
				         // No component rows means the item is treated as a combo head: one row at
				         // full price and quantity 1. Later additions are then priced 0 and capped
				         // by its composition quantity.
				         if(items.isEmpty())
				         {
				        	 isCombo = true;
				           List<RemarkVO> finalRemarkListVO = new ArrayList<RemarkVO>();

								for (Remark remark : db.findRemarksFromAItemCode(selectedItem.getCode()))
									finalRemarkListVO.add(new RemarkVO(remark.getCode(), remark.getShortDescription(), remark.getFullDescription(), remark.isIncluded(), remark.getPrice(),remark.isDefault()));

				        	 // The head row stores composition quantity and split flag from the
				        	 // item, with an empty remark text, no token and no combo or
				        	 // dependency marking.
				        	 selectedItemsList.add(new ItemVO(selectedItem.getCode(), selectedItem.getShortDescription(), selectedItem.getFullDescription(), selectedItem.getPrice(), finalRemarkListVO,"",selectedItem.getIconCode(), 1.0,selectedItem.getCodeFind(),0.00,selectedItem.isComposition(),selectedItem.getCompositionQuantity(),selectedItem.isSplitQuantity(),selectedItem.getIsGroupCaster(),selectedItem.getIdGroupCaster(),selectedItem.getProductQuestionList(),false,false, ""));

						        itemListAdpter.notifyDataSetChanged();
				           }
				           
				           else {
				             
				        	   // With component rows, the head is added at its price and each
				        	   // component follows at price 0 with its own stored quantity, so the
				        	   // list shows "n und." for those rows.
				        	   isComposition = true;
				            List<RemarkVO> finalRemarkListVO = new ArrayList<RemarkVO>();
						        
							        for (Remark remark : db.findRemarksFromAItemCode(selectedItem.getCode()))
							         	finalRemarkListVO.add(new RemarkVO(remark.getCode(), remark.getShortDescription(), remark.getFullDescription(), remark.isIncluded(), remark.getPrice(),remark.isDefault()));
							        selectedItemsList.add(new ItemVO(selectedItem.getCode(), selectedItem.getShortDescription(), selectedItem.getFullDescription(),selectedItem.getPrice(), finalRemarkListVO,"",selectedItem.getIconCode(), 1.0,selectedItem.getCodeFind(),0.00,selectedItem.isComposition(),selectedItem.getCompositionQuantity(),selectedItem.isSplitQuantity(),selectedItem.getIsGroupCaster(),selectedItem.getIdGroupCaster(),selectedItem.getProductQuestionList(),false,false, ""));
				        	  
				            // Components keep the order returned by the database, right after the
				            // head row.
				            for(int i = 0 ;i < items.size() ;i++){
				             
				         	   Item item = items.get(i);
				         	   List<RemarkVO> finalRemarkListVO1 = new ArrayList<RemarkVO>();
									for (Remark remark : db.findRemarksFromAItemCode(item.getCode()))
										finalRemarkListVO1.add(new RemarkVO(remark.getCode(), remark.getShortDescription(), remark.getFullDescription(), remark.isIncluded(), remark.getPrice(),remark.isDefault()));
				                
										tvNothingItem.setVisibility(View.INVISIBLE);	
				            	
				            	   selectedItemsList.add(new ItemVO(item.getCode(), item.getShortDescription(), item.getFullDescription(), 0.00,finalRemarkListVO1,"",item.getIconCode(), item.getQuantity(),item.getCodeFind(),0.00,item.isComposition(),item.getCompositionQuantity(),item.isSplitQuantity(),item.getIsGroupCaster(),item.getIdGroupCaster(),item.getProductQuestionList(),false,false, ""));
				            }
				            	itemListAdpter.notifyDataSetChanged();
				           }
				            dialog.cancel();
				       }
					 else
						{
							// The list is left untouched and the dialog stays open after this
							// toast.
							Toast.makeText(getApplicationContext(), "Por favor, inicie um novo pedido para adicionar combos ou composições.", Toast.LENGTH_LONG).show();
						}
				}
				else
				{
					 // Plain items close the grid first, so the quantity dialog's Back can reopen
					 // it.
					 dialog.cancel();
					 openQuantityItemsDialog(false, group, selectedItem, initialLetter, hasOnlyOneLetter, group.getShortDescription());
				}
				
			}
		});

		final Button btBack = (Button) dialog.findViewById(R.id.btGenericLeft);
		btBack.setText(R.string.label_button_back);
		btBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				// Back reopens the letter step only when the group had several letters, otherwise
				// the group dialog in the configured layout.
				if (!hasOnlyOneLetter )
					openInitialLetterDialog(group, null);
                 else if(enableGroupList )
           			 openGroupsListLayoutDialog();
                 else
					openGroupsGridLayoutDialog();
				
			}
		});

		Button btCancel = (Button) dialog.findViewById(R.id.btGenericRight);
		btCancel.setText(R.string.label_button_cancel);
		btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}
	/**
	 * Item picker as a text grid with search. Selection follows the same composition, combo and
	 * plain-item rules as the image grid, but clicks index the filtered list.
	 */
	private void openItemsListLayoutDialog(Group group,final String initialLetter, final boolean hasOnlyOneLetter) {
        
		final List<Item> completeItemList = db.findItemsFromAGroupCodeAndInitialLetter(group.getCode(), initialLetter, group.getCaster());
		
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.simple_two_buttons_dialog_grid_no_image);
		dialog.setTitle(group.getShortDescription());
		dialog.setCancelable(true);
		// Full width and content height, unlike the full-screen group list dialog.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		dialog.show();
		
		Integer numColumn = Integer.parseInt(columnGrid);
		GridView grid = (GridView) dialog.findViewById(R.id.gvGrid);
		grid.setNumColumns(numColumn);
		if(modeDisplay.equalsIgnoreCase("dark")) {
			grid.setBackgroundColor(Color.GRAY);
		}
		// Filter and adapter start on the same full list so unfiltered clicks resolve correctly.
		listItemsFilter =completeItemList;
		itemAdapter=new ItemAdapter(completeItemList);	
		grid.setAdapter(itemAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Indexes the filtered list so a click during a search picks the visible item.
                Item selectedItem = listItemsFilter.get(position);
				
				// Same composition handling as the image grid: allowed only on an empty order,
				// becoming a combo head when no components are found.
				if(selectedItem.isComposition())
				{
					if(selectedItemsList.isEmpty())
					{
						List<Item> items = db.findItemCompositionsFromCodeItem(selectedItem.getCode());
				         if(items.isEmpty())
				         {
				        	 isCombo=true;
				           List<RemarkVO> finalRemarkListVO = new ArrayList<RemarkVO>();
						        for (Remark remark : db.findRemarksFromAItemCode(selectedItem.getCode()))
									finalRemarkListVO.add(new RemarkVO(remark.getCode(), remark.getShortDescription(), remark.getFullDescription(), remark.isIncluded(), remark.getPrice(),remark.isDefault()));

				        	 selectedItemsList.add(new ItemVO(selectedItem.getCode(), selectedItem.getShortDescription(), selectedItem.getFullDescription(), selectedItem.getPrice(), finalRemarkListVO,"",selectedItem.getIconCode(), 1.0,selectedItem.getCodeFind(),0.00,selectedItem.isComposition(),selectedItem.getCompositionQuantity(),selectedItem.isSplitQuantity(),selectedItem.getIsGroupCaster(),selectedItem.getIdGroupCaster(),selectedItem.getProductQuestionList(),false,false, ""));

						        itemListAdpter.notifyDataSetChanged();
				           }
				           
				           else{
				        	   isComposition = true;
				            List<RemarkVO> finalRemarkListVO = new ArrayList<RemarkVO>();
						        for (Remark remark : db.findRemarksFromAItemCode(selectedItem.getCode()))
						           	finalRemarkListVO.add(new RemarkVO(remark.getCode(), remark.getShortDescription(), remark.getFullDescription(), remark.isIncluded(), remark.getPrice(),remark.isDefault()));
						        selectedItemsList.add(new ItemVO(selectedItem.getCode(), selectedItem.getShortDescription(), selectedItem.getFullDescription(),selectedItem.getPrice(), finalRemarkListVO,"",selectedItem.getIconCode(), 1.0,selectedItem.getCodeFind(),0.00,selectedItem.isComposition(),selectedItem.getCompositionQuantity(),selectedItem.isSplitQuantity(),selectedItem.getIsGroupCaster(),selectedItem.getIdGroupCaster(),selectedItem.getProductQuestionList(),false,false, ""));
				        	  
				            for(int i = 0 ;i < items.size() ;i++){
				             
				         	   Item item = items.get(i);
				         	   List<RemarkVO> finalRemarkListVO1 = new ArrayList<RemarkVO>();
									for (Remark remark : db.findRemarksFromAItemCode(item.getCode()))
										finalRemarkListVO1.add(new RemarkVO(remark.getCode(), remark.getShortDescription(), remark.getFullDescription(), remark.isIncluded(), remark.getPrice(),remark.isDefault()));
				                
										tvNothingItem.setVisibility(View.INVISIBLE);	
				            	
				            	   selectedItemsList.add(new ItemVO(item.getCode(), item.getShortDescription(), item.getFullDescription(), 0.00,finalRemarkListVO1,"",item.getIconCode(), item.getQuantity(),item.getCodeFind(),0.00,item.isComposition(),item.getCompositionQuantity(),item.isSplitQuantity(),item.getIsGroupCaster(),item.getIdGroupCaster(),item.getProductQuestionList(),false,false, ""));
				            }
				            	itemListAdpter.notifyDataSetChanged();
				           }
				            dialog.cancel();
				       }
					 else
						{
							Toast.makeText(getApplicationContext(), "Por favor, inicie um novo pedido para adicionar combos ou composições.", Toast.LENGTH_LONG).show();
						}
				}
				else
				{
					 dialog.cancel();
					 openQuantityItemsDialog(false, group, selectedItem, initialLetter, hasOnlyOneLetter, group.getShortDescription());
				}
			   
			}
		});
		
		// Filters the item grid by short description as the user types
		EditText etsearch = (EditText) dialog.findViewById(R.id.etItemSearch);
		// Same matching rule as the group search: case-insensitive substring on trimmed text,
		// skipping descriptions shorter than the typed length.
		etsearch.addTextChangedListener(new TextWatcher() {
		int textlength=0;
			

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			listItemsFilter=new ArrayList<Item>();
			textlength = etsearch.getText().length();
            for (int i =0;i<completeItemList.size();i++)
            {
            	if(textlength<=completeItemList.get(i).getShortDescription().length())
            	{          
            		Log.d("ertyyy", ""+completeItemList.get(i).getShortDescription().toLowerCase().trim());
            	if(completeItemList.get(i).getShortDescription().toLowerCase().trim().contains(
            					
            					etsearch.getText().toString().toLowerCase().trim()))
            			{	
            				listItemsFilter.add(completeItemList.get(i));
            			} 
            	}
            	
            		
            }
        // An empty box restores the complete list object.
        if(textlength==0)
        {	
        	listItemsFilter=completeItemList;
        	
        }
			
			// Replacing the adapter together with listItemsFilter keeps click positions aligned
			// with what is shown.
			itemAdapter  =new ItemAdapter(listItemsFilter);
			grid.setAdapter(itemAdapter);
			itemAdapter.notifyDataSetChanged();
		}
		
		@Override
		public void afterTextChanged(Editable s) {

		
		}
    });
		
		final Button btBack = (Button) dialog.findViewById(R.id.btGenericLeft);
		btBack.setText(R.string.label_button_back);
		// Back goes to the letter step only when hasOnlyOneLetter is false; otherwise it goes to
		// the configured group layout.
		btBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				if (!hasOnlyOneLetter)
					openInitialLetterDialog(group, null);
				 else if(enableGroupList)
	        			 openGroupsListLayoutDialog();
	            else
					openGroupsGridLayoutDialog();
			}
		});
		Button btCancel = (Button) dialog.findViewById(R.id.btGenericRight);
		btCancel.setText(R.string.label_button_cancel);
		btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		
	}

	/*
	 * Builds the quantity dialog for an item: the quantity buttons, the send and
	 * remarks actions, and the add-and-continue actions.
	 */
	private void openQuantityItemsDialog(final boolean isFromCode, final Group group, final Item item, final String initialLetter, final boolean hasOnlyOneLetter, final String groupDescrtiption) {

		// The quantity dialog holds the quantity as text: "1/4", "1/3", "1/2" or a number. Each
		// add button converts that text into a per-row amount and a row count before appending
		// rows.
		final Dialog dialog = new Dialog(AddItemActivity.this);
		dialog.setContentView(R.layout.template_quantity_layout); // use custom xml

		// Title is "group - code description", squeezed horizontally to 70% by ScaleXSpan so long
		// names fit the title bar.
		final String title = groupDescrtiption + " - "
							+ item.getCodeFind() + " "
							+ item.getShortDescription();

		SpannableStringBuilder ssBuilser = new SpannableStringBuilder(title);
		ScaleXSpan scaleSpan = new ScaleXSpan(.7f);
		ssBuilser.setSpan(scaleSpan, 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		dialog.setTitle(ssBuilser);
		dialog.setCancelable(true);
		// Every add and send button cancels this dialog, so the subtotal is recomputed here after
		// the new rows are in the list.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				calculateTotalPrice();
			}

		});
		dialog.show();

		// Starts from the item's split setting. When checked, a count of N becomes N separate rows
		// of one unit each instead of one row of N.
		final CheckBox cbSplitQuantity = (CheckBox) dialog.findViewById(R.id.cbSplitQuantity);
		cbSplitQuantity.setChecked(item.isSplitQuantity());

		final Button btPlus = (Button) dialog.findViewById(R.id.btPlus);
		final Button btMinus = (Button) dialog.findViewById(R.id.btMinus);
		final Button btSend = (Button) dialog.findViewById(R.id.btSend);
		final Button btRemarks = (Button) dialog.findViewById(R.id.btRemarks);
		final Button btAddAndCheck = (Button) dialog.findViewById(R.id.btAddAndCheck);
		final Button btAddAndContinueToGroups = (Button) dialog.findViewById(R.id.btAddAndContinueToGroups);
		final Button btAddAndContinueToItems = (Button) dialog.findViewById(R.id.btAddAndContinueToItems);
		final Button btBack = (Button) dialog.findViewById(R.id.btBack);
		final Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
		// Compositions cannot be sent straight from the quantity dialog, so Send is disabled and
		// dimmed for them.
		if(!enableDirectSend || item.isComposition()){
			btSend.setEnabled(false);
			btSend.getBackground().setAlpha(50);
		}
		final TextView tvQuantity = (TextView) dialog.findViewById(R.id.tvQuantity);
		// Tapping the number opens a typed entry, used for weights or decimal amounts.
		tvQuantity.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				openMannuallyQuantityDialog(title, tvQuantity, item);
			}

		});

		cbSplitQuantity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				item.setSplitQuantity(isChecked);
			}

		});

		// Plus climbs the fraction ladder 1/4 to 1/3 to 1/2 to 1, then counts up in whole units.
		// Items without fractions skip the ladder.
		btPlus.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String quantity = tvQuantity.getText().toString().replace(",", ".");
				// For items without fractions, a fraction label becomes "1" and a decimal is cut
				// to its integer part, so the step below lands on a whole number. Example: "1/2"
				// becomes "1", then 2.
				if(!item.getIsFraction()){
					if(quantity.equals("1/2") || quantity.equals("1/3") || quantity.equals("1/4")) tvQuantity.setText("1");
					else {
						double qtTv = Double.parseDouble(tvQuantity.getText().toString().replace(",", "."));
						int qty = (int)qtTv;
						tvQuantity.setText(String.valueOf(qty <= 0 ? 0 : qty));
					}
				}
				// Comma decimals are rewritten with dots so the comparisons and parses below see
				// one form.
				tvQuantity.setText(tvQuantity.getText().toString().replace(",", "."));
				if(tvQuantity.getText().toString().equals("1/4")){
					tvQuantity.setText("1/3");
				}
				else if(tvQuantity.getText().toString().equals("1/3")) {
					tvQuantity.setText("1/2");
				}
				else if(tvQuantity.getText().toString().equals("1/2")) {
					tvQuantity.setText("1");
				}
				else {
					try{
						int value =  Integer.parseInt(tvQuantity.getText().toString());

						// Under a combo the total starts at 1 and adds the quantities of every row
						// after the head. The count may rise while it is at most the composition
						// quantity minus that total. Example: composition quantity 5 and one
						// component of 2 give a total of 3, so the count stops at 3.
						if(isCombo) {
							int totalItems = 1;
							for (int i=1; i<selectedItemsList.size(); i++) {
								totalItems+=selectedItemsList.get(i).getQuantity();
							}
							if(value <= (selectedItemsList.get(0).getCompositionQuantity() - totalItems)) {
								tvQuantity.setText(String.valueOf(value + 1));
							}
						} else {
							// Without a combo, plus stops at 50: the last increment happens from
							// 49.
							if(value <= 49) {
								tvQuantity.setText(String.valueOf(value + 1));
							}
						}
					} catch(NumberFormatException e) {
						// A decimal that is not an integer, such as "2.5", is replaced by its
						// integer part plus one, giving "3".
						tvQuantity.setText(String.valueOf(Double.valueOf(tvQuantity.getText().toString()).intValue() + 1));
					}

				}
			}

		});

		// Minus descends 1 to 1/2 to 1/3 to 1/4 and stays at 1/4. Items without fractions stop at
		// 1.
		btMinus.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String quantity = tvQuantity.getText().toString().replace(",", ".");
				// For items without fractions, values of 1 or less are first raised to 2, so the
				// decrement below leaves at least 1. Example: "1" becomes "2", then "1".
				if(!item.getIsFraction()) {
					if(quantity.equals("1/2") || quantity.equals("1/3") || quantity.equals("1/4")) tvQuantity.setText("1");
					else {
						double qtTv = Double.parseDouble(tvQuantity.getText().toString().replace(",", "."));
						int qty = (int)qtTv;
						tvQuantity.setText(String.valueOf(qty <= 1 ? 2 : qty));
					}
				}
				tvQuantity.setText(tvQuantity.getText().toString().replace(",", "."));
				// 1/4 is the lowest value, so minus does nothing there.
				if(tvQuantity.getText().toString().equals("1/4")){

				}
				else if(tvQuantity.getText().toString().equals("1/2")) {
					tvQuantity.setText("1/3");
				}
				else if(tvQuantity.getText().toString().equals("1/3")) {
					tvQuantity.setText("1/4");
				}
				else if(tvQuantity.getText().toString().equals("1")) {
					tvQuantity.setText("1/2");
				}
				else{
					try{
						int value = Integer.parseInt(tvQuantity.getText().toString());
						tvQuantity.setText(String.valueOf(value - 1));
					}
					catch(NumberFormatException e){
						// A decimal below 1, such as "0.5", becomes "1/2"; a larger one, such as
						// "2.5", drops to its integer part "2".
						if(Double.valueOf(tvQuantity.getText().toString()).intValue() < 1){
							tvQuantity.setText("1/2");
						}
						else {
							tvQuantity.setText(String.valueOf(Double.valueOf(tvQuantity.getText().toString()).intValue()));
						}
					}


				}
			}

		});

		// remarkList collects database remarks for the Remarks button. itemVO is a scratch holder
		// for remarks, free text, price and question answers that the add buttons copy into new
		// rows.
		final List<Remark> remarkList = new ArrayList<Remark>();
		// Created once per dialog, so remarks chosen before pressing an add button stay attached
		// to that item.
		final ItemVO itemVO = new ItemVO();

		// Send converts the quantity, makes sure remarks exist, adds the rows, then goes on to the
		// card dialog or to send.
		btSend.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dialog.cancel();
				double quantityValue;
				double quantityItems;

				// quantityValue is the amount on each order entry and quantityItems is the number
				// of units. A fraction is one entry holding that part, so 1/3 gives 0.333.
				if(tvQuantity.getText().toString().equals("1/2")){
					quantityValue = 0.5;
					quantityItems = quantityValue;
				}
				else if(tvQuantity.getText().toString().equals("1/3")){
					quantityValue = 0.333;
					quantityItems = quantityValue;
				}
				else if(tvQuantity.getText().toString().equals("1/4")){
					quantityValue = 0.25;
					quantityItems = quantityValue;
				}
				else{
					// A comma in the text marks a typed weight: one row holding that amount.
					// Otherwise the number is a count of whole units. Example: "3" gives three
					// units of 1; "0.5" gives one row of 0.5.
					quantityValue = Double.parseDouble(tvQuantity.getText().toString().replace(",", "."));
					if(tvQuantity.getText().toString().contains(",")) quantityItems = 1.0;
					else {
						quantityItems = quantityValue;
						quantityValue = (quantityValue < 1) ? quantityItems : 1;
					}
				}

				// If no remarks were chosen, the item's database remarks are loaded into the
				// scratch list so the rows carry their default state.
				List<RemarkVO> remarkListVO = itemVO.getRemarkList();
				if(remarkListVO.size() == 0) {
					List<Remark> remarkList = db.findRemarksFromAItemCode(item.getCode());
					for(Remark remark : remarkList) {
						remarkListVO.add(new RemarkVO(remark.getCode(),
														remark.getShortDescription(),
														remark.getFullDescription(),
														remark.isIncluded(),
														remark.getPrice(),
														remark.isDefault()));
					}
				}
				// With cards, direct send and card selection, the card dialog adds the rows and
				// triggers the send. Otherwise the rows are added here and send asks for
				// confirmation.
				if(hasCard){
					if(enableDirectSend && selectCardToSend){
						openAddCardDialog(quantityItems, group, item, initialLetter, itemVO, dialog, hasOnlyOneLetter, quantityValue, true);
					}
					else {
						// Items added while a combo head is in the order are priced 0, because the
						// head row carries the combo price.
						double price;
						if(!isCombo) {
							price = item.getPrice();
						} else {
							price = 0.0;
						}
						// Without split, one row holds the whole count. With split, the loop adds
						// one row per unit, each with quantityValue. The loop runs while i <
						// quantityItems, so 0.5 still gives one row.
						if(!item.isSplitQuantity()) {
							// Rows created from this item's answers are dependencies sharing its
							// combo token; their quantity is set to follow this item's count.
							String tokenVO = itemVO.getTokenCombo();
							for(ItemVO itemVOQuestions : selectedItemsList) {
								if(itemVOQuestions.isDependencyCombo() && tokenVO == itemVOQuestions.getTokenCombo()) {
									itemVOQuestions.setQuantity(quantityItems);
								}
							}
							selectedItemsList.add(new ItemVO(item.getCode(),
									item.getShortDescription(),
									item.getFullDescription(),
									price,
									itemVO.getRemarkList(),
									itemVO.getRemarkDescription(),
									item.getIconCode(),
									quantityItems,
									item.getCodeFind(),
									itemVO.getRemarkPrice(),
									itemVO.isComposition(),
									itemVO.getCompositionQuantity(),
									itemVO.isSplitQuantity(),
									item.getIsGroupCaster(),
									item.getIdGroupCaster(),
									item.getProductQuestionList(),
									itemVO.isCombo(),
									itemVO.isDependencyCombo(),
									itemVO.getTokenCombo()));
						} else {
							String tokenVO = itemVO.getTokenCombo();
							for(ItemVO itemVOQuestions : selectedItemsList) {
								if(itemVOQuestions.isDependencyCombo() && tokenVO == itemVOQuestions.getTokenCombo()) {
									itemVOQuestions.setQuantity(quantityItems);
								}
							}
							for(int i=0; i<quantityItems; i++){
								selectedItemsList.add(new ItemVO(item.getCode(),
										item.getShortDescription(),
										item.getFullDescription(),
										price,
										itemVO.getRemarkList(),
										itemVO.getRemarkDescription(),
										item.getIconCode(),
										quantityValue,
										item.getCodeFind(),
										itemVO.getRemarkPrice(),
										itemVO.isComposition(),
										itemVO.getCompositionQuantity(),
										itemVO.isSplitQuantity(),
										item.getIsGroupCaster(),
										item.getIdGroupCaster(),
										item.getProductQuestionList(),
										itemVO.isCombo(),
										itemVO.isDependencyCombo(),
										itemVO.getTokenCombo()));
							}
						}
						tvNothingItem.setVisibility(View.INVISIBLE);
						// isFromCardDialog is false, so send shows a confirmation, or the card
						// dialog when card selection is on.
						send(itemVO.getRemarkList(), quantityItems, dialog, group, initialLetter, hasOnlyOneLetter, selectCardToSend, false);
					}
				}
				else{
					// Without cards the rows are added the same way, and send then asks for
					// confirmation before posting.
					double price;
					if(!isCombo) {
						price = item.getPrice();
					} else {
						price = 0.0;
					}
					
					if(!item.isSplitQuantity()) {
						String tokenVO = itemVO.getTokenCombo();
						for(ItemVO itemVOQuestions : selectedItemsList) {
							if(itemVOQuestions.isDependencyCombo() && tokenVO == itemVOQuestions.getTokenCombo()) {
								itemVOQuestions.setQuantity(quantityItems);
							}
						}
						selectedItemsList.add(new ItemVO(item.getCode(),
								item.getShortDescription(),
								item.getFullDescription(),
								price,
								itemVO.getRemarkList(),
								itemVO.getRemarkDescription(),
								item.getIconCode(),
								quantityItems,
								item.getCodeFind(),
								itemVO.getRemarkPrice(),
								itemVO.isComposition(),
								itemVO.getCompositionQuantity(),
								itemVO.isSplitQuantity(),
								item.getIsGroupCaster(),
								item.getIdGroupCaster(),
								item.getProductQuestionList(),
								itemVO.isCombo(),
								itemVO.isDependencyCombo(),
								itemVO.getTokenCombo()));
					} else {
						String tokenVO = itemVO.getTokenCombo();
						for(ItemVO itemVOQuestions : selectedItemsList) {
							if(itemVOQuestions.isDependencyCombo() && tokenVO == itemVOQuestions.getTokenCombo()) {
								itemVOQuestions.setQuantity(quantityItems);
							}
						}
						for(int i=0; i<quantityItems; i++){
							selectedItemsList.add(new ItemVO(item.getCode(),
									item.getShortDescription(),
									item.getFullDescription(),
									price,
									itemVO.getRemarkList(),
									itemVO.getRemarkDescription(),
									item.getIconCode(),
									quantityValue,
									item.getCodeFind(),
									itemVO.getRemarkPrice(),
									itemVO.isComposition(),
									itemVO.getCompositionQuantity(),
									itemVO.isSplitQuantity(),
									item.getIsGroupCaster(),
									item.getIdGroupCaster(),
									item.getProductQuestionList(),
									itemVO.isCombo(),
									itemVO.isDependencyCombo(),
									itemVO.getTokenCombo()));
						}
					}
					tvNothingItem.setVisibility(View.INVISIBLE);
					send(itemVO.getRemarkList(), quantityItems, dialog, group, initialLetter, hasOnlyOneLetter, selectCardToSend, false);
				}
			}

		});

		// Loads the item's remarks the first time, copies code and description into the scratch
		// item, then runs the product questions when there are any, otherwise the remarks dialog.
		btRemarks.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Remarks are fetched from the database only while the scratch item has neither
				// remark text nor remarks, so earlier toggles survive a second press.
				if(itemVO.getRemarkDescription().equals("") && itemVO.getRemarkList().size() == 0){
					remarkList.addAll(db.findRemarksFromAItemCode(item.getCode()));
					List<RemarkVO> remarkListVO = new ArrayList<>();
					for(Remark remark : remarkList){
						RemarkVO remarkVO = new RemarkVO(remark.getCode(), remark.getShortDescription(), remark.getFullDescription(), remark.isIncluded(), remark.getPrice(), remark.isDefault());
						remarkListVO.add(remarkVO);
					}
					itemVO.setRemarkList(remarkListVO);
				}
				// The remark and question dialogs read code and description from the scratch item
				// to build their titles.
				itemVO.setCodeFind(item.getCodeFind());
				itemVO.setShortDescription(item.getShortDescription());
				if(item.getProductQuestionList() != null && item.getProductQuestionList().size() > 0){
					itemVO.setProductQuestionVOList(item.getProductQuestionList());
				}
				// Questions take priority; their last step replaces the scratch item's remark list
				// with the answers of remark type.
				if(itemVO.getProductQuestionVOList() != null && itemVO.getProductQuestionVOList().size() > 0) {
					openItemQuestionsDialog(itemVO, 0);
				} else {
					openItemRemarksDialog(itemVO, groupDescrtiption);
				}
			}

		});

		// Back returns to where the item came from: the item grid of its group, or the code numpad
		// when no group was passed.
		btBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				if(group != null){
					if(enableItemList){
						openItemsListLayoutDialog(group, initialLetter, true);
					}
					else {
						openItemsGridLayoutDialog(group, initialLetter, true);
					}
				}
				else {
					openCodeDialog();
				}
			}
		});

		btCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dialog.cancel();
			}

		});

		// Adds the rows without sending and, when direct send is off, returns to the group
		// dialogs.
		btAddAndCheck.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// An empty quantity text does nothing and leaves the dialog open.
				if(tvQuantity.getText().length() > 0){
					String quantity = tvQuantity.getText().toString().replace(",", ".");
					double quantityValue;
					double quantityItems;

					if(quantity.equals("1/2")){
						quantityValue = 0.5;
						quantityItems = quantityValue;
						// A fraction appends " - 1/2" and so on to the item's own description, so
						// the new rows show which part they are.
						item.setShortDescription(item.getShortDescription() + " - 1/2");
					}
					else if(quantity.equals("1/3")){
						quantityValue = 0.333;
						quantityItems = quantityValue;
						item.setShortDescription(item.getShortDescription() + " - 1/3");
					}
					else if(quantity.equals("1/4")){
						quantityValue = 0.25;
						quantityItems = quantityValue;
						item.setShortDescription(item.getShortDescription() + " - 1/4");
					}
					else{
						// Whole counts above 10 go to a confirmation dialog first. Example: "12"
						// asks before adding; "12.5" and "12,5" do not, since the comma is already
						// a dot here.
						if(Double.parseDouble(quantity) > 10 && !quantity.contains(".")){
							dialog.cancel();
							addProducts(group, tvQuantity, item, itemVO, initialLetter);
							return;
						}
						// Same conversion as Send: a comma marks one row of that weight; otherwise
						// it is a count of whole units.
						quantityValue = Double.parseDouble(tvQuantity.getText().toString().replace(",", "."));
						if(tvQuantity.getText().toString().contains(",")) quantityItems = 1.0;
						else {
							quantityItems = quantityValue;
							quantityValue = (quantityValue < 1) ? quantityItems : 1;
						}
					}

					// Items added under a combo are priced 0, like in Send.
					double price;
					if(!isCombo) {
						price = item.getPrice();
					} else {
						price = 0.0;
					}
					if(!item.isSplitQuantity()) {
						// Each new row gets its own RemarkVO objects, built from the database, so
						// toggling a remark later on one row does not change another.
						List<RemarkVO> remarkListVO = itemVO.getRemarkList();
						List<RemarkVO> finalRemarkListVO = new ArrayList<>();
						if(remarkListVO.size() == 0) {
							List<Remark> remarkList = db.findRemarksFromAItemCode(item.getCode());
							for(Remark remark : remarkList) {
								finalRemarkListVO.add(new RemarkVO(remark.getCode(),
																	remark.getShortDescription(),
																	remark.getFullDescription(),
																	remark.isIncluded(),
																	remark.getPrice(),
																	remark.isDefault()));
							}
						} else {
							// When remarks were chosen, only database remarks whose code matches a
							// chosen one are kept, each with the user's included flag.
							List<Remark> remarkList = db.findRemarksFromAItemCode(item.getCode());
							for(Remark remark : remarkList) {
								for(RemarkVO remarkVO: remarkListVO) {
									if(remark.getCode() == remarkVO.getCode()) {
										finalRemarkListVO.add(new RemarkVO(remark.getCode(),
																			remark.getShortDescription(),
																			remark.getFullDescription(),
																			remarkVO.isIncluded(),
																			remark.getPrice(),
																			remark.isDefault()));
										break;
									}
								}
							}
						}
						tvNothingItem.setVisibility(View.INVISIBLE);
						String tokenVO = itemVO.getTokenCombo();
						for(ItemVO itemVOQuestions : selectedItemsList) {
							if(itemVOQuestions.isDependencyCombo() && tokenVO == itemVOQuestions.getTokenCombo()) {
								itemVOQuestions.setQuantity(quantityItems);
							}
						}
						selectedItemsList.add(new ItemVO(item.getCode(),
								item.getShortDescription(),
								item.getFullDescription(),
								price,
								finalRemarkListVO,
								itemVO.getRemarkDescription(),
								item.getIconCode(),
								quantityItems,
								item.getCodeFind(),
								itemVO.getRemarkPrice(),
								itemVO.isComposition(),
								itemVO.getCompositionQuantity(),
								itemVO.isSplitQuantity(),
								item.getIsGroupCaster(),
								item.getIdGroupCaster(),
								item.getProductQuestionList(),
								itemVO.isCombo(),
								itemVO.isDependencyCombo(),
								itemVO.getTokenCombo()));
					} else {
						// Under split, the remark list is rebuilt for every unit so each row owns
						// separate RemarkVO objects.
						for(int i=0; i<quantityItems; i++){
							List<RemarkVO> remarkListVO = itemVO.getRemarkList();
							List<RemarkVO> finalRemarkListVO = new ArrayList<>();
							if(remarkListVO.size() == 0) {
								List<Remark> remarkList = db.findRemarksFromAItemCode(item.getCode());
								for(Remark remark : remarkList) {
									finalRemarkListVO.add(new RemarkVO(remark.getCode(),
																		remark.getShortDescription(),
																		remark.getFullDescription(),
																		remark.isIncluded(),
																		remark.getPrice(),
																		remark.isDefault()));
								}
							} else {
								List<Remark> remarkList = db.findRemarksFromAItemCode(item.getCode());
								for(Remark remark : remarkList) {
									for(RemarkVO remarkVO: remarkListVO) {
										if(remark.getCode() == remarkVO.getCode()) {
											finalRemarkListVO.add(new RemarkVO(remark.getCode(),
																				remark.getShortDescription(),
																				remark.getFullDescription(),
																				remarkVO.isIncluded(),
																				remark.getPrice(),
																				remark.isDefault()));
											break;
										}
									}
								}
							}
							tvNothingItem.setVisibility(View.INVISIBLE);
							String tokenVO = itemVO.getTokenCombo();
							for(ItemVO itemVOQuestions : selectedItemsList) {
								if(itemVOQuestions.isDependencyCombo() && tokenVO == itemVOQuestions.getTokenCombo()) {
									itemVOQuestions.setQuantity(quantityItems);
								}
							}
							selectedItemsList.add(new ItemVO(item.getCode(),
									item.getShortDescription(),
									item.getFullDescription(),
									price,
									finalRemarkListVO,
									itemVO.getRemarkDescription(),
									item.getIconCode(),
									quantityValue,
									item.getCodeFind(),
									itemVO.getRemarkPrice(),
									itemVO.isComposition(),
									itemVO.getCompositionQuantity(),
									itemVO.isSplitQuantity(),
									item.getIsGroupCaster(),
									item.getIdGroupCaster(),
									item.getProductQuestionList(),
									itemVO.isCombo(),
									itemVO.isDependencyCombo(),
									itemVO.getTokenCombo()));
						}
					}
					// The list refreshes after the dialog is cancelled; the cancel listener has
					// already recomputed the total.
					dialog.cancel();
					itemListAdpter.notifyDataSetChanged();
					// With direct send off, the user is taken straight back to the group dialog
					// for the next item.
					if(!enableDirectSend){
						if(enableGroupList){
							openGroupsListLayoutDialog();
						}
						else {
							openGroupsGridLayoutDialog();
						}
					}
				}
			}
		});

		// Adds the rows and reopens the code numpad when the item came from it, otherwise the
		// group dialog.
		btAddAndContinueToGroups.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if(tvQuantity.getText().length() > 0){
					String quantity = tvQuantity.getText().toString().replace(",", ".");
					double quantityValue;
					double quantityItems;

					if(quantity.equals("1/2")){
						quantityValue = 0.5;
						quantityItems = quantityValue;
						item.setShortDescription(item.getShortDescription() + " - 1/2");
					}
					else if(quantity.equals("1/3")){
						quantityValue = 0.333;
						quantityItems = quantityValue;
						item.setShortDescription(item.getShortDescription() + " - 1/3");
					}
					else if(quantity.equals("1/4")){
						quantityValue = 0.25;
						quantityItems = quantityValue;
						item.setShortDescription(item.getShortDescription() + " - 1/4");
					}
					else{
						if(Double.parseDouble(quantity) > 10 && !quantity.contains(".")){
							dialog.cancel();
							addProducts(group, tvQuantity, item, itemVO, initialLetter);
							return;
						}
						quantityValue = Double.parseDouble(tvQuantity.getText().toString().replace(",", "."));
						if(tvQuantity.getText().toString().contains(",")) quantityItems = 1.0;
						else {
							quantityItems = quantityValue;
							// Unlike Send and the add-and-check button, a count without a comma
							// always gives a per-row quantity of 1 here, whatever the value.
							quantityValue = 1;
						}
					}

					double price;
					if(!isCombo) {
						price = item.getPrice();
					} else {
						// Combo additions are priced 0 and refused once the combo is full.
						price = 0.0;
						// A combo that already holds all its items must be sent first
						int totalItems = 0;
						// Sums the quantities of every row after the head. The compound int
						// assignment truncates after each addition, so two 0.5 rows add up to 0.
						for (int i=1; i<selectedItemsList.size(); i++) {
							totalItems+=selectedItemsList.get(i).getQuantity();
						}
						final ItemVO combo = selectedItemsList.get(0);
						// Example: composition quantity 3 and components of 1 and 2 give 3, so
						// this add is refused and the user is asked to send first.
						if (totalItems == combo.getCompositionQuantity()) {
							Toast.makeText(getApplicationContext(), "Por favor, envie os itens do pedido atual antes de continuar. ", Toast.LENGTH_LONG).show();
							dialog.cancel();
							itemListAdpter.notifyDataSetChanged();
							return;
						}
					}

					// Same remark rebuilding and dependency update as the add-and-check button.
					if(!item.isSplitQuantity()) {
						List<RemarkVO> remarkListVO = itemVO.getRemarkList();
						List<RemarkVO> finalRemarkListVO = new ArrayList<>();
						if(remarkListVO.size() == 0) {
							List<Remark> remarkList = db.findRemarksFromAItemCode(item.getCode());
							for(Remark remark : remarkList) {
								finalRemarkListVO.add(new RemarkVO(remark.getCode(),
																	remark.getShortDescription(),
																	remark.getFullDescription(),
																	remark.isIncluded(),
																	remark.getPrice(),
																	remark.isDefault()));
							}
						} else {
							List<Remark> remarkList = db.findRemarksFromAItemCode(item.getCode());
							for(Remark remark : remarkList) {
								for(RemarkVO remarkVO: remarkListVO) {
									if(remark.getCode() == remarkVO.getCode()) {
										finalRemarkListVO.add(new RemarkVO(remark.getCode(),
																			remark.getShortDescription(),
																			remark.getFullDescription(),
																			remarkVO.isIncluded(),
																			remark.getPrice(),
																			remark.isDefault()));
										break;
									}
								}
							}
						}
						tvNothingItem.setVisibility(View.INVISIBLE);
						String tokenVO = itemVO.getTokenCombo();
						for(ItemVO itemVOQuestions : selectedItemsList) {
							if(itemVOQuestions.isDependencyCombo() && tokenVO == itemVOQuestions.getTokenCombo()) {
								itemVOQuestions.setQuantity(quantityItems);
							}
						}
						selectedItemsList.add(new ItemVO(item.getCode(),
								item.getShortDescription(),
								item.getFullDescription(),
								price,
								finalRemarkListVO,
								itemVO.getRemarkDescription(),
								item.getIconCode(),
								quantityItems,
								item.getCodeFind(),
								itemVO.getRemarkPrice(),
								itemVO.isComposition(),
								itemVO.getCompositionQuantity(),
								itemVO.isSplitQuantity(),
								item.getIsGroupCaster(),
								item.getIdGroupCaster(),
								item.getProductQuestionList(),
								itemVO.isCombo(),
								itemVO.isDependencyCombo(),
								itemVO.getTokenCombo()));
					} else {
						for(int i=0; i<quantityItems; i++){
							List<RemarkVO> remarkListVO = itemVO.getRemarkList();
							List<RemarkVO> finalRemarkListVO = new ArrayList<>();
							if(remarkListVO.size() == 0) {
								List<Remark> remarkList = db.findRemarksFromAItemCode(item.getCode());
								for(Remark remark : remarkList) {
									finalRemarkListVO.add(new RemarkVO(remark.getCode(),
																		remark.getShortDescription(),
																		remark.getFullDescription(),
																		remark.isIncluded(),
																		remark.getPrice(),
																		remark.isDefault()));
								}
							} else {
								List<Remark> remarkList = db.findRemarksFromAItemCode(item.getCode());
								for(Remark remark : remarkList) {
									for(RemarkVO remarkVO: remarkListVO) {
										if(remark.getCode() == remarkVO.getCode()) {
											finalRemarkListVO.add(new RemarkVO(remark.getCode(),
																				remark.getShortDescription(),
																				remark.getFullDescription(),
																				remarkVO.isIncluded(),
																				remark.getPrice(),
																				remark.isDefault()));
											break;
										}
									}
								}
							}
							tvNothingItem.setVisibility(View.INVISIBLE);
							String tokenVO = itemVO.getTokenCombo();
							for(ItemVO itemVOQuestions : selectedItemsList) {
								if(itemVOQuestions.isDependencyCombo() && tokenVO == itemVOQuestions.getTokenCombo()) {
									itemVOQuestions.setQuantity(quantityItems);
								}
							}
							selectedItemsList.add(new ItemVO(item.getCode(),
									item.getShortDescription(),
									item.getFullDescription(),
									price,
									finalRemarkListVO,
									itemVO.getRemarkDescription(),
									item.getIconCode(),
									quantityValue,
									item.getCodeFind(),
									itemVO.getRemarkPrice(),
									itemVO.isComposition(),
									itemVO.getCompositionQuantity(),
									itemVO.isSplitQuantity(),
									item.getIsGroupCaster(),
									item.getIdGroupCaster(),
									item.getProductQuestionList(),
									itemVO.isCombo(),
									itemVO.isDependencyCombo(),
									itemVO.getTokenCombo()));
						}
					}
					dialog.cancel();
					itemListAdpter.notifyDataSetChanged();
					// isFromCode records that the item came from the code numpad, so the user
					// returns there rather than to the groups.
					if(isFromCode){
						openCodeDialog();
					}
					else if(enableGroupList){
						openGroupsListLayoutDialog();
					}
					else {
						openGroupsGridLayoutDialog();
					}
				}
			}
		});

		// Adds the rows and goes back to the items of the same group and letter, or to the code
		// numpad.
		btAddAndContinueToItems.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if(tvQuantity.getText().length() > 0){
					String quantity = tvQuantity.getText().toString().replace(",", ".");
					double quantityValue;
					double quantityItems;

					if(quantity.equals("1/2")){
						quantityValue = 0.5;
						quantityItems = quantityValue;
						item.setShortDescription(item.getShortDescription() + " - 1/2");
					}
					else if(quantity.equals("1/3")){
						quantityValue = 0.333;
						quantityItems = quantityValue;
						item.setShortDescription(item.getShortDescription() + " - 1/3");
					}
					else if(quantity.equals("1/4")){
						quantityValue = 0.25;
						quantityItems = quantityValue;
						item.setShortDescription(item.getShortDescription() + " - 1/4");
					}
					else{
						if(Double.parseDouble(quantity) > 10 && !quantity.contains(".")){
							dialog.cancel();
							addProducts(group, tvQuantity, item, itemVO, initialLetter);
							return;
						}
						quantityValue = Double.parseDouble(tvQuantity.getText().toString().replace(",", "."));
						if(tvQuantity.getText().toString().contains(",")) quantityItems = 1.0;
						else {
							quantityItems = quantityValue;
							// As in the groups variant, a whole count gives a per-row quantity of
							// 1.
							quantityValue = 1;
						}
					}

					double price;
					if(!isCombo) {
						price = item.getPrice();
					} else {
						price = 0.0;
						// A combo that already holds all its items must be sent first
						int totalItems = 0;
						for (int i=1; i<selectedItemsList.size(); i++) {
							totalItems+=selectedItemsList.get(i).getQuantity();
						}
						final ItemVO combo = selectedItemsList.get(0);
						if (totalItems == combo.getCompositionQuantity()) {
							Toast.makeText(getApplicationContext(), "Por favor, envie os itens do pedido atual antes de continuar. ", Toast.LENGTH_LONG).show();
							dialog.cancel();
							itemListAdpter.notifyDataSetChanged();
							return;
						}
					}

					if(!item.isSplitQuantity()) {
						List<RemarkVO> remarkListVO = itemVO.getRemarkList();
						List<RemarkVO> finalRemarkListVO = new ArrayList<>();
						if(remarkListVO.size() == 0) {
							List<Remark> remarkList = db.findRemarksFromAItemCode(item.getCode());
							for(Remark remark : remarkList) {
								finalRemarkListVO.add(new RemarkVO(remark.getCode(),
																	remark.getShortDescription(),
																	remark.getFullDescription(),
																	remark.isIncluded(),
																	remark.getPrice(),
																	remark.isDefault()));
							}
						} else {
							List<Remark> remarkList = db.findRemarksFromAItemCode(item.getCode());
							for(Remark remark : remarkList) {
								for(RemarkVO remarkVO: remarkListVO) {
									if(remark.getCode() == remarkVO.getCode()) {
										finalRemarkListVO.add(new RemarkVO(remark.getCode(),
																			remark.getShortDescription(),
																			remark.getFullDescription(),
																			remarkVO.isIncluded(),
																			remark.getPrice(),
																			remark.isDefault()));
										break;
									}
								}
							}
						}
						tvNothingItem.setVisibility(View.INVISIBLE);
						String tokenVO = itemVO.getTokenCombo();
						for(ItemVO itemVOQuestions : selectedItemsList) {
							if(itemVOQuestions.isDependencyCombo() && tokenVO == itemVOQuestions.getTokenCombo()) {
								itemVOQuestions.setQuantity(quantityItems);
							}
						}
						selectedItemsList.add(new ItemVO(item.getCode(),
								item.getShortDescription(),
								item.getFullDescription(),
								price,
								finalRemarkListVO,
								itemVO.getRemarkDescription(),
								item.getIconCode(),
								quantityItems,
								item.getCodeFind(),
								itemVO.getRemarkPrice(),
								itemVO.isComposition(),
								itemVO.getCompositionQuantity(),
								itemVO.isSplitQuantity(),
								item.getIsGroupCaster(),
								item.getIdGroupCaster(),
								item.getProductQuestionList(),
								itemVO.isCombo(),
								itemVO.isDependencyCombo(),
								itemVO.getTokenCombo()));
					} else {
						for(int i=0; i<quantityItems; i++){
							List<RemarkVO> remarkListVO = itemVO.getRemarkList();
							List<RemarkVO> finalRemarkListVO = new ArrayList<>();
							if(remarkListVO.size() == 0) {
								List<Remark> remarkList = db.findRemarksFromAItemCode(item.getCode());
								for(Remark remark : remarkList) {
									finalRemarkListVO.add(new RemarkVO(remark.getCode(),
																		remark.getShortDescription(),
																		remark.getFullDescription(),
																		remark.isIncluded(),
																		remark.getPrice(),
																		remark.isDefault()));
								}
							} else {
								List<Remark> remarkList = db.findRemarksFromAItemCode(item.getCode());
								for(Remark remark : remarkList) {
									for(RemarkVO remarkVO: remarkListVO) {
										if(remark.getCode() == remarkVO.getCode()) {
											finalRemarkListVO.add(new RemarkVO(remark.getCode(),
																				remark.getShortDescription(),
																				remark.getFullDescription(),
																				remarkVO.isIncluded(),
																				remark.getPrice(),
																				remark.isDefault()));
											break;
										}
									}
								}
							}
							tvNothingItem.setVisibility(View.INVISIBLE);
							String tokenVO = itemVO.getTokenCombo();
							for(ItemVO itemVOQuestions : selectedItemsList) {
								if(itemVOQuestions.isDependencyCombo() && tokenVO == itemVOQuestions.getTokenCombo()) {
									itemVOQuestions.setQuantity(quantityItems);
								}
							}
							selectedItemsList.add(new ItemVO(item.getCode(),
									item.getShortDescription(),
									item.getFullDescription(),
									price,
									finalRemarkListVO,
									itemVO.getRemarkDescription(),
									item.getIconCode(),
									quantityValue,
									item.getCodeFind(),
									itemVO.getRemarkPrice(),
									itemVO.isComposition(),
									itemVO.getCompositionQuantity(),
									itemVO.isSplitQuantity(),
									item.getIsGroupCaster(),
									item.getIdGroupCaster(),
									item.getProductQuestionList(),
									itemVO.isCombo(),
									itemVO.isDependencyCombo(),
									itemVO.getTokenCombo()));
						}
					}
					dialog.cancel();
					itemListAdpter.notifyDataSetChanged();
					// Returns to the same item layout that enableItemList selects at the start.
					if(isFromCode){
						openCodeDialog();
					}
					else if(enableItemList){
						openItemsListLayoutDialog(group, initialLetter, hasOnlyOneLetter);
					}
					else {
						openItemsGridLayoutDialog(group, initialLetter, hasOnlyOneLetter);
					}
				}
			}
		});

		// Items whose first product question has answers open the question flow right away, as if
		// Remarks had been pressed.
		if(item.getProductQuestionList() != null && item.getProductQuestionList().size() > 0
				&& item.getProductQuestionList().get(0).getQuestionsAnswersVOList().size() > 0) {
			btRemarks.callOnClick();
		}

	}

	/**
	 * Open Dialog to add products
	 *
	 * @param group
	 * @param tv_quantity
	 * @param item
	 * @param itemVO
	 * @param initialLetter
	 */
	private void addProducts(final Group group, final TextView tv_quantity, final Item item, final ItemVO itemVO, final String initialLetter) {
		// Confirmation for adding more than 10 identical units. Yes adds them the same way as the
		// quantity buttons, but from this dialog's own reading of the quantity text.
		final Dialog dialog = new Dialog(this);
		final Button btYes = openConfirmationDialog(dialog, "Confirmação",
				"Tem certeza que deseja adicionar \"" + tv_quantity.getText().toString() + "\" unidades do mesmo produto?",
				null, 0, null, null, null, false);
		// Yes re-reads the quantity text; the caller has already closed the quantity dialog.
		btYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				double itemQuantity;
				int itemQuantityQTD;
				if (tv_quantity.getText().toString().equals("1/2")) {
					itemQuantity = 0.500;
					itemQuantityQTD = 1;
					item.setShortDescription(item.getShortDescription() + " - 1/2");
				} else if (tv_quantity.getText().toString().equals("1/3")) {
					itemQuantity = 0.333;
					itemQuantityQTD = 1;
					item.setShortDescription(item.getShortDescription() + " - 1/3");
				} else if (tv_quantity.getText().toString().equals("1/4")) {
					itemQuantity = 0.250;
					itemQuantityQTD = 1;
					item.setShortDescription(item.getShortDescription() + " - 1/4");
				} else {
					// A whole count gives a per-unit amount of 1 and a unit count equal to the
					// typed number; fraction labels give one unit of the fraction.
					itemQuantity = 1;
					itemQuantityQTD = Integer.parseInt(tv_quantity.getText().toString());
				}

				// The price stays 0 while a combo head is in the order.
				double price = 0.00;

				if (!isCombo)
					price = item.getPrice();

				// Without split, one row holds count times amount. Example: 12 units of 1 give one
				// row of 12.
				if (!item.isSplitQuantity()) {
					List<RemarkVO> remarkListVO = itemVO.getRemarkList();
					List<RemarkVO> finalRemarkListVO = new ArrayList<>();

					if (remarkListVO.size() == 0) {
						for (Remark remark : db.findRemarksFromAItemCode(item.getCode())) {
							finalRemarkListVO.add(new RemarkVO(remark.getCode(),
									remark.getShortDescription(), remark.getFullDescription(),
									remark.isIncluded(), remark.getPrice(),
									remark.isDefault()));
						}
					} else {

						for (Remark remark : db.findRemarksFromAItemCode(item.getCode())) {

							for (RemarkVO remarkVO : remarkListVO) {
								if (remark.getCode() == remarkVO.getCode()) {
									finalRemarkListVO.add(new RemarkVO(remark.getCode(), remark.getShortDescription(),
											remark.getFullDescription(), remarkVO.isIncluded(),
											remark.getPrice(), remark.isDefault()));
									break;
								}
							}

						}

					}

					tvNothingItem.setVisibility(View.INVISIBLE);

					selectedItemsList.add(new ItemVO(item.getCode(), item.getShortDescription(),
							item.getFullDescription(), price, itemVO.getRemarkList(), itemVO.getRemarkDescription(),
							item.getIconCode(), itemQuantityQTD * itemQuantity, item.getCodeFind(), itemVO.getRemarkPrice(),
							itemVO.isComposition(), itemVO.getCompositionQuantity(),
							itemVO.isSplitQuantity(), item.getIsGroupCaster(), item.getIdGroupCaster(),
							item.getProductQuestionList(), itemVO.isCombo(),
							itemVO.isDependencyCombo(), itemVO.getTokenCombo()));


				} else {
					// With split, one row is added per unit, each with freshly built remarks, an
					// empty remark text and a remark price of 0.
					for (int i = 0; i < itemQuantityQTD; i++) {

						List<RemarkVO> remarkListVO = itemVO.getRemarkList();
						List<RemarkVO> finalRemarkListVO = new ArrayList<>();

						if (remarkListVO.size() == 0) {
							for (Remark remark : db.findRemarksFromAItemCode(item.getCode())) {
								finalRemarkListVO.add(new RemarkVO(remark.getCode(),
										remark.getShortDescription(), remark.getFullDescription(),
										remark.isIncluded(), remark.getPrice(),
										remark.isDefault()));
							}
						} else {

							for (Remark remark : db.findRemarksFromAItemCode(item.getCode())) {

								for (RemarkVO remarkVO : remarkListVO) {
									if (remark.getCode() == remarkVO.getCode()) {
										finalRemarkListVO.add(new RemarkVO(remark.getCode(), remark.getShortDescription(),
												remark.getFullDescription(), remarkVO.isIncluded(),
												remark.getPrice(), remark.isDefault()));
										break;
									}
								}

							}

						}
						tvNothingItem.setVisibility(View.INVISIBLE);

						selectedItemsList.add(new ItemVO(item.getCode(), item.getShortDescription(),
								item.getFullDescription(), price, finalRemarkListVO, "",
								item.getIconCode(), itemQuantity, item.getCodeFind(), 0, itemVO.isComposition(),
								itemVO.getCompositionQuantity(), itemVO.isSplitQuantity(),
								item.getIsGroupCaster(), item.getIdGroupCaster(), item.getProductQuestionList()
								, itemVO.isCombo(), itemVO.isDependencyCombo(), itemVO.getTokenCombo()));

					}
				}
				dialog.cancel();

				itemListAdpter.notifyDataSetChanged();
				// With direct send off, the user returns to the group dialog afterwards.
				if (!enableDirectSend) {
					if (enableGroupList) {
						openGroupsListLayoutDialog();
					} else {
						openGroupsGridLayoutDialog();
					}
				}
			}
		});

		// No just closes the confirmation; nothing was added.
		Button btNo = dialog.findViewById(R.id.btGenericRight);
		btNo.setText(R.string.label_button_no);
		btNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	/**
	 * Open Code info to select product
	 */
	private void openCodeDialog() {

		// Code numpad: the typed digits plus the chosen size suffix form an item code. Plain items
		// open the quantity dialog. Compositions are added straight to an empty order, as in the
		// grids.
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.template_code_numpad_layout);
		// With the price check on, the title shows the entity price with a comma decimal, for
		// example "12,50".
		if (isCheckEntityValue) {
			String label = getText(R.string.label_dialog_entityPrice).toString();
			String value = codeDecimalFormat.format(entityPrice).replace(".", ",");
			String title = label + " " + value;
			dialog.setTitle(title);
		} else {
			dialog.setTitle(getText(R.string.label_dialog_productCode));
		}
		dialog.setCancelable(true);

		dialog.show();

		final TextView tvCode = dialog.findViewById(R.id.tvValue);
		// The numpad writes digits into tvCode; it starts empty so OK with nothing typed shows a
		// toast.
		tvCode.setText("");

		final NumpadCode np = dialog.findViewById(R.id.numpad);

		// The first three size suffixes are handed to the numpad, whose getSize() supplies the
		// suffix used when the code is looked up.
		String[] sizes = productSizes.split("\\|");
		np.setSizes(sizes[0], sizes[1], sizes[2]);
		np.setTv(tvCode);
		np.setEntityId(tvEntityNumber.getText().toString());
		np.setAddItemActivity(this);
		np.setDialog(dialog);


		// The queue button is disabled and dimmed unless the price check is on and the entity has
		// a non-zero price.
		if (!isCheckEntityValue || entityPrice == 0.00) {
			np.getBtQueue().setEnabled(false);
			np.getBtQueue().getBackground().setAlpha(80);
		}

		TextView description = dialog.findViewById(R.id.tvDescription);
		description.setText(getString(R.string.label_dialog_code));

		final Button btFractionateProducts = dialog.findViewById(R.id.btFractionateProducts);
		final Button btGroup = dialog.findViewById(R.id.btGenericLeft);
		final Button btOk = dialog.findViewById(R.id.btOk);

		// Switches to the group picker in the configured layout.
		btGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				if (enableGroupList) {
					openGroupsListLayoutDialog();
				} else {
					openGroupsGridLayoutDialog();
				}

			}
		});

		btOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tvCode.getText().length() > 0) {
					// Example: digits "12" with size "M" look up code "12M".
					String codeItem = tvCode.getText().toString() + np.getSize();
					Item selectedItem = db.findItemFromACode(codeItem);
					// The group description is looked up by the same code and only used in the
					// quantity dialog title.
					String groupDescription = db.findGroupFromAItemCode(codeItem);
					if (selectedItem != null) {
						// Non-composition items go to the quantity dialog with isFromCode true and
						// no group, so its Back and continue buttons return here.
						if (!selectedItem.isComposition()) {
							openQuantityItemsDialog(true, null, selectedItem, null, false, groupDescription);
							dialog.cancel();
						} else {
							// Compositions must start an order; a non-empty order gets the toast
							// instead.
							if (selectedItemsList.isEmpty()) {
								List<Item> items = db.findItemCompositionsFromCodeItem(selectedItem.getCode());
								if (items.isEmpty()) {
									// No components found makes this a combo head at full price
									// and quantity 1.
									isCombo = true;

									List<RemarkVO> finalRemarkListVO = new ArrayList<>();
									for (Remark remark : db.findRemarksFromAItemCode(selectedItem.getCode())) {
										finalRemarkListVO.add(new RemarkVO(remark.getCode(),
												remark.getShortDescription(), remark.getFullDescription(),
												remark.isIncluded(), remark.getPrice(),
												remark.isDefault()));
									}
									selectedItemsList.add(new ItemVO(selectedItem.getCode(), selectedItem.getShortDescription(),
											selectedItem.getFullDescription(), selectedItem.getPrice(), finalRemarkListVO, "",
											selectedItem.getIconCode(), 1, selectedItem.getCodeFind(), 0,
											selectedItem.isComposition(), selectedItem.getCompositionQuantity(),
											selectedItem.isSplitQuantity(), selectedItem.getIsGroupCaster(),
											selectedItem.getIdGroupCaster(), selectedItem.getProductQuestionList(),
											false, false, ""));
									itemListAdpter.notifyDataSetChanged();

								} else {
									// With components, the head row is followed by each component
									// at price 0 with its stored quantity.
									isComposition = true;

									List<RemarkVO> finalRemarkListVO = new ArrayList<>();
									for (Remark remark : db.findRemarksFromAItemCode(selectedItem.getCode())) {
										finalRemarkListVO.add(new RemarkVO(remark.getCode(),
												remark.getShortDescription(), remark.getFullDescription(),
												remark.isIncluded(), remark.getPrice(),
												remark.isDefault()));
									}
									selectedItemsList.add(new ItemVO(selectedItem.getCode(), selectedItem.getShortDescription(),
											selectedItem.getFullDescription(), selectedItem.getPrice(), finalRemarkListVO, "",
											selectedItem.getIconCode(), 1, selectedItem.getCodeFind(), 0,
											selectedItem.isComposition(), selectedItem.getCompositionQuantity(),
											selectedItem.isSplitQuantity(), selectedItem.getIsGroupCaster(),
											selectedItem.getIdGroupCaster(), selectedItem.getProductQuestionList(),
											false, false, ""));

									for (int i = 0; i < items.size(); i++) {

										Item item = items.get(i);
										List<RemarkVO> finalRemarkListVO1 = new ArrayList<>();

										for (Remark remark : db.findRemarksFromAItemCode(item.getCode())) {
											finalRemarkListVO1.add(new RemarkVO(remark.getCode(),
													remark.getShortDescription(), remark.getFullDescription(),
													remark.isIncluded(), remark.getPrice(),
													remark.isDefault()));
										}
										tvNothingItem.setVisibility(View.INVISIBLE);
										selectedItemsList.add(new ItemVO(item.getCode(),
												item.getShortDescription(),
												item.getFullDescription(),
												0.00, finalRemarkListVO1, "",
												item.getIconCode(), item.getQuantity(),
												item.getCodeFind(), 0, item.isComposition(),
												item.getCompositionQuantity(),
												item.isSplitQuantity(), item.getIsGroupCaster(),
												item.getIdGroupCaster(), item.getProductQuestionList()
												, false, false, ""));

									}

									itemListAdpter.notifyDataSetChanged();


								}
								dialog.cancel();
							} else {
								Toast.makeText(getApplicationContext(), "Por favor, inicie um novo pedido para adicionar combos ou composições.", Toast.LENGTH_LONG).show();
							}
						}


					} else {
						// An unknown code reopens a fresh numpad and cancels this one, which
						// clears the typed digits.
						Toast.makeText(getApplicationContext(), R.string.label_dialog_noAvailableCodeItem, Toast.LENGTH_SHORT).show();
						openCodeDialog();
						dialog.cancel();
					}
				} else {
					// An empty code leaves the dialog open.
					Toast.makeText(getApplicationContext(), "Por favor, digite um código.", Toast.LENGTH_SHORT).show();
				}

			}
		});

		// Fractioning replaces the code numpad with the part entry dialog.
		btFractionateProducts.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				dialog.cancel();
				openFractionalQuantity();
			}
		});
	}

    /**
     * Fraction entry: choose half, third or quarter and a size, type one code per part, and OK
     * adds one row per part. Each row gets the fraction amount and a shared fractional group id,
     * which calculateItemPrice uses to find sibling parts.
     */
    private void openFractionalQuantity() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.fractional_quantity_layout);
		dialog.setCancelable(true);
		dialog.setTitle("Fracionar produtos");

		// Set the size of the dialog windows to expansive
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// The window is widened to the screen width so up to four code fields and their
		// descriptions fit.
		Window window = dialog.getWindow();
		lp.copyFrom( window.getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes( lp);
		dialog.show();

		// Set the dialog items
		final RadioButton rbHalf = (RadioButton)dialog.findViewById(R.id.rbHalf);
		// The fraction and size buttons are switched off by hand in their listeners, so they
		// behave as exclusive choices.
		final RadioButton rbOneThird = (RadioButton)dialog.findViewById(R.id.rbOneThird);
		final RadioButton rbQuarter = (RadioButton)dialog.findViewById(R.id.rbQuarter);

		// Parts 3 and 4 are shown or hidden depending on the chosen fraction.
		final LinearLayout llPart3 = (LinearLayout)dialog.findViewById(R.id.llPart3);
		final LinearLayout llPart4 = (LinearLayout)dialog.findViewById(R.id.llPart4);

		final EditText etPart1 = (EditText)dialog.findViewById(R.id.etPart1);
		final EditText etPart2 = (EditText)dialog.findViewById(R.id.etPart2);
		final EditText etPart3 = (EditText)dialog.findViewById(R.id.etPart3);
		final EditText etPart4 = (EditText)dialog.findViewById(R.id.etPart4);

		final RadioButton rbP = (RadioButton)dialog.findViewById(R.id.rbP);
		final RadioButton rbM = (RadioButton)dialog.findViewById(R.id.rbM);
		final RadioButton rbG = (RadioButton)dialog.findViewById(R.id.rbG);

		// The same three size suffixes as the code numpad label the size buttons and are appended
		// to each part's code.
		final String[] sizes = productSizes.split("\\|");
		final String small = sizes[0];
		final String medium = sizes[1];
		final String big = sizes[2];

		rbP.setText(small);
		rbM.setText(medium);
		rbG.setText(big);

		final TextView tvP1Description = (TextView)dialog.findViewById(R.id.tvP1Description);
		final TextView tvP2Description = (TextView)dialog.findViewById(R.id.tvP2Description);
		final TextView tvP3Description = (TextView)dialog.findViewById(R.id.tvP3Description);
		final TextView tvP4Description = (TextView)dialog.findViewById(R.id.tvP4Description);

		Button btBack = (Button)dialog.findViewById(R.id.btBack);
		Button btOk = (Button)dialog.findViewById(R.id.btOk);

		//Move cursor to next text field on enter key press
		etPart2.setOnKeyListener(new View.OnKeyListener() {
			// Enter in one part moves focus on, which triggers the lookup in the losing field's
			// focus listener.
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean out = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					etPart2.clearFocus();
					etPart3.requestFocus();
					out = true;
				}
				return out;
			}
		});
		
		etPart3.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean out = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					etPart3.clearFocus();
					etPart4.requestFocus();
					out = true;
				}
				return out;
			}
		});
		
		etPart4.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean out = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					etPart4.clearFocus();
					out = true;
				}
				return out;
			}
		});

		//Half options
		rbHalf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Half hides parts 3 and 4 along with their descriptions.
				if(isChecked){
					//Clear the another radio buttons
					rbOneThird.setChecked(false);
					rbQuarter.setChecked(false);
					//Open only part 1 and 2, close 3 and 4
					llPart3.setVisibility(View.GONE);
					llPart4.setVisibility(View.GONE);
					//Hide the code description
					tvP3Description.setVisibility(View.GONE);
					tvP4Description.setVisibility(View.GONE);
				}
				// Each fraction choice reinstalls the Enter handlers for parts 2 to 4.
				etPart2.setOnKeyListener(new View.OnKeyListener() {

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean out = false;
						if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
							etPart2.clearFocus();
							etPart3.requestFocus();
							out = true;
						}
						return out;
					}
				});
				etPart3.setOnKeyListener(new View.OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean out = false;
						if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
							etPart3.clearFocus();
							etPart4.requestFocus();
							out = true;
						}
						return out;
					}
				});
				etPart4.setOnKeyListener(new View.OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean out = false;
						if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
							etPart4.clearFocus();
							out = true;
						}
						return out;
					}
				});
			}
		});

		//One third options
		rbOneThird.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A third shows part 3 and hides part 4.
				if(isChecked){
					//Clear the another radio buttons
					rbHalf.setChecked(false);
					rbQuarter.setChecked(false);
					//Open only part 1, 2 and 3; close 4
					llPart3.setVisibility(View.VISIBLE);
					llPart4.setVisibility(View.GONE);
					//Show the code description
					tvP3Description.setVisibility(View.VISIBLE);
					tvP4Description.setVisibility(View.GONE);
				}
				etPart2.setOnKeyListener(new View.OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean out = false;
						if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
							etPart2.clearFocus();
							etPart3.requestFocus();
							out = true;
						}
						return out;
					}
				});
				etPart3.setOnKeyListener(new View.OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean out = false;
						if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
							etPart3.clearFocus();
							etPart4.requestFocus();
							out = true;
						}
						return out;
					}
				});
				etPart4.setOnKeyListener(new View.OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean out = false;
						if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
							etPart4.clearFocus();
							out = true;
						}
						return out;
					}
				});
			}
		});

		//Quarter options
		rbQuarter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A quarter shows all four parts.
				if(isChecked){
					//Clear the another radio buttons
					rbHalf.setChecked(false);
					rbOneThird.setChecked(false);
					//Open parts 1, 2, 3 and 4
					llPart3.setVisibility(View.VISIBLE);
					llPart4.setVisibility(View.VISIBLE);
					//Show the code description
					tvP3Description.setVisibility(View.VISIBLE);
					tvP4Description.setVisibility(View.VISIBLE);
				}
				// Under a quarter, Enter in parts 2 to 4 only clears focus instead of moving to
				// the next part.
				etPart2.setOnKeyListener(new View.OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean out = false;
						if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
							etPart2.clearFocus();
							out = true;
						}
						return out;
					}
				});
				etPart3.setOnKeyListener(new View.OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean out = false;
						if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
							etPart3.clearFocus();
							out = true;
						}
						return out;
					}
				});
				etPart4.setOnKeyListener(new View.OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean out = false;
						if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
							etPart4.clearFocus();
							out = true;
						}
						return out;
					}
				});
			}
		});

		//Sizes radio buttons options
		rbP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Changing the size clears every code and description, because each code is looked
				// up with the size suffix.
				if(isChecked){
					//Clear the another radio buttons
					rbM.setChecked(false);
					rbG.setChecked(false);
					//Reset all fields
					etPart1.setText("");
					etPart2.setText("");
					etPart3.setText("");
					etPart4.setText("");
					//Reset the description fields
					tvP1Description.setText("");
					tvP2Description.setText("");
					tvP3Description.setText("");
					tvP4Description.setText("");
					//Move cursor to first field in dialog
					etPart1.requestFocus();
					//Toggles the soft keyboard
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					// Focus goes to part 1 and the soft keyboard is toggled for typing.
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		});

		rbM.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					//Clear the another radio buttons
					rbP.setChecked(false);
					rbG.setChecked(false);
					//Reset all fields
					etPart1.setText("");
					etPart2.setText("");
					etPart3.setText("");
					etPart4.setText("");
					//Reset the description fields
					tvP1Description.setText("");
					tvP2Description.setText("");
					tvP3Description.setText("");
					tvP4Description.setText("");
					//Move cursor to first field in dialog
					etPart1.requestFocus();
					//Toggles the soft keyboard
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		});

		rbG.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					//Clear the another radio buttons
					rbP.setChecked(false);
					rbM.setChecked(false);
					//Reset all fields
					etPart1.setText("");
					etPart2.setText("");
					etPart3.setText("");
					etPart4.setText("");
					//Reset the description fields
					tvP1Description.setText("");
					tvP2Description.setText("");
					tvP3Description.setText("");
					tvP4Description.setText("");
					//Move cursor to first field in dialog
					etPart1.requestFocus();
					//Toggles the soft keyboard
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		});

		//Back button
		btBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back discards the parts and returns to the code numpad.
				dialog.cancel();
				openCodeDialog();
			}
		});
		
		//Search and show the descriptions
		etPart1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On losing focus, the part's code plus the selected size is looked up. The
				// description shows the item name in black, or a red warning for an unknown code
				// or a combo or composition.
				if(!hasFocus){
					// With no size button checked, the last suffix is used.
					String size;
					if(rbP.isChecked())
						size = small;
					else
						if(rbM.isChecked())
							size = medium;
						else
							size = big;
					// An empty field keeps whatever description was shown before.
					if(etPart1.getText().toString().length() > 0){
						String codeItem = etPart1.getText().toString() + size;
						Item item = db.findItemFromACode(codeItem);
						if(item != null){
							if(item.isComposition()){
								tvP1Description.setTextColor(Color.RED);
								tvP1Description.setText("Combo ou composição!");
							} else {
								tvP1Description.setTextColor(Color.BLACK);
								tvP1Description.setText(item.getShortDescription());
							}
						}
						else{
							tvP1Description.setTextColor(Color.RED);
							tvP1Description.setText("Código não encontrado!");
						}
					}
				}
			}
		});
		etPart2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					String size;
					if(rbP.isChecked())
						size = small;
					else
						if(rbM.isChecked())
							size = medium;
						else
							size = big;
					if(etPart2.getText().toString().length() > 0){
						String codeItem = etPart2.getText().toString() + size;
						Item item = db.findItemFromACode(codeItem);
						if(item != null){
							if(item.isComposition()){
								tvP2Description.setTextColor(Color.RED);
								tvP2Description.setText("Combo ou composição!");
							} else {
								tvP2Description.setTextColor(Color.BLACK);
								tvP2Description.setText(item.getShortDescription());
							}
						}
						else{
							tvP2Description.setTextColor(Color.RED);
							tvP2Description.setText("Código não encontrado!");
						}
					}
				}
			}
		});
		etPart3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					String size;
					if(rbP.isChecked())
						size = small;
					else
						if(rbM.isChecked())
							size = medium;
						else
							size = big;
					if(etPart3.getText().toString().length() > 0){
						String codeItem = etPart3.getText().toString() + size;
						Item item = db.findItemFromACode(codeItem);
						if(item != null){
							if(item.isComposition()){
								tvP3Description.setTextColor(Color.RED);
								tvP3Description.setText("Combo ou composição!");
							} else {
								tvP3Description.setTextColor(Color.BLACK);
								tvP3Description.setText(item.getShortDescription());
							}
						}
						else{
							tvP3Description.setTextColor(Color.RED);
							tvP3Description.setText("Código não encontrado!");
						}
					}
				}
			}
		});
		etPart4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					String size;
					if(rbP.isChecked())
						size = small;
					else
						if(rbM.isChecked())
							size = medium;
						else
							size = big;
					if(etPart4.getText().toString().length() > 0){
						String codeItem = etPart4.getText().toString() + size;
						Item item = db.findItemFromACode(codeItem);
						if(item != null){
							if(item.isComposition()){
								tvP4Description.setTextColor(Color.RED);
								tvP4Description.setText("Combo ou composiçao!");
							} else {
								tvP4Description.setTextColor(Color.BLACK);
								tvP4Description.setText(item.getShortDescription());
							}
						}
						else{
							tvP4Description.setTextColor(Color.RED);
							tvP4Description.setText("Código não encontrado!");
						}
					}
				}
			}
		});

		//Ok button
		btOk.setOnClickListener(new View.OnClickListener() {

			// OK validates the parts in order, stops at the first problem with a toast and focus
			// on that field, then adds one row per part.
			@Override
			public void onClick(View v) {
				//Define a fractional group ID for the added products
				long fractionalGroupId = System.currentTimeMillis();
				//Define the size suffix of the item codes
				String size;
				//Defines the fractional rate code string to add in description
				String fraction;
				//Defines the fractional quantity to add
				double qty;
				//Defines the list of fractioned elements
				List<Item> items = new ArrayList<Item>();
				//Defines the size suffix in parts
				if(rbP.isChecked()) size = small;
				else
					if(rbM.isChecked()) size = medium;
					else size = big;
				//Check the parts form validation
				String codeItem;
				// Part 1 and part 2 are required for every fraction; part 3 is required for thirds
				// and quarters, part 4 for quarters.
				Item item;
				//PART 1
				if(etPart1.getText().length() > 0){
					// A part's code is the typed digits plus the size suffix; an unknown code
					// clears that field.
					codeItem = etPart1.getText().toString() + size;
					item = db.findItemFromACode(codeItem);
					if(item == null){
						Toast.makeText(getApplicationContext(),"Código da parte 1 não encontrado. Por favor, digite outro código.", Toast.LENGTH_SHORT).show();
						etPart1.setText(new String());
						etPart1.requestFocus();
						return;
					} else{
						items.add(item);
					}
				}
				else{
					Toast.makeText(getApplicationContext(),"Por favor, digite os códigos corretamente.", Toast.LENGTH_SHORT).show();
					etPart1.requestFocus();
					return;
				}
				//PART 2
				if(etPart2.getText().length() > 0){
					// Codes may repeat across parts; the same item can fill several parts.
					codeItem = etPart2.getText().toString() + size;
					item = db.findItemFromACode(codeItem);
					if(item == null){
						Toast.makeText(getApplicationContext(),"Código da parte 2 não encontrado. Por favor, digite outro código.", Toast.LENGTH_SHORT).show();
						etPart2.setText(new String());
						etPart2.requestFocus();
						return;
					}
					else{
						items.add(item);
						//If one third is selected, requires the part 3
						if(rbOneThird.isChecked() || rbQuarter.isChecked()){
							//PART 3
							if(etPart3.getText().length() > 0){
								// Part 3 is checked only when a third or quarter is selected.
								codeItem = etPart3.getText().toString() + size;
								item = db.findItemFromACode(codeItem);
								if(item == null){
									Toast.makeText(getApplicationContext(),"Código da parte 3 não encontrado. Por favor, digite outro código.", Toast.LENGTH_SHORT).show();
									etPart3.setText(new String());
									etPart3.requestFocus();
									return;
								} else{
									items.add(item);
									//Check if parts are distinct (repeated codes are accepted)
									if(codeItem.equals(etPart1.getText().toString() + size) || codeItem.equals(etPart2.getText().toString() + size)){
									}
								}
							}
							else{
								Toast.makeText(getApplicationContext(),"Por favor, digite os códigos corretamente.", Toast.LENGTH_SHORT).show();
								etPart3.requestFocus();
								return;
							}
						}
						//If quarter is selected, requires the part 4
						if(rbQuarter.isChecked()){
							//PART 4
							if(etPart4.getText().length() > 0){
								// Part 4 is checked only for a quarter.
								codeItem = etPart4.getText().toString() + size;
								item = db.findItemFromACode(codeItem);
								if(item == null){
									Toast.makeText(getApplicationContext(),"Código da parte 4 não encontrado. Por favor, digite outro código.", Toast.LENGTH_SHORT).show();
									etPart4.setText(new String());
									etPart4.requestFocus();
									return;
								} else{
									items.add(item);
									//Check if parts are distinct (repeated codes are accepted)
									if(codeItem.equals(etPart1.getText().toString() + size) || codeItem.equals(etPart2.getText().toString() + size) || codeItem.equals(etPart3.getText().toString() + size)){
									}
								}
							}
							else{
								Toast.makeText(getApplicationContext(),"Por favor, digite os códigos corretamente.", Toast.LENGTH_SHORT).show();
								etPart4.requestFocus();
								return;
							}
							// This cancel runs only for quarters; the cancel after the row loop
							// closes the dialog for every fraction.
							dialog.cancel();
						}
						
					}
				}
				else{
					Toast.makeText(getApplicationContext(),"Por favor, digite os códigos corretamente.", Toast.LENGTH_SHORT).show();
					etPart2.requestFocus();
					return;
				}
				//Defines the data of fractional elements
				if(rbHalf.isChecked()){
					// These amounts are the exact literals calculateItemPrice compares against.
					// With no fraction button checked, only parts 1 and 2 are required but the
					// amount falls through to 0.25.
					qty = 0.5;
					fraction = "1/2";
				}
				else{
					if(rbOneThird.isChecked()){
						qty = 0.333;
						fraction = "1/3";
					}
					else{
						// Example: a quarter of codes 10, 11, 12 and 13 in size "G" adds four rows
						// of 0.25 sharing one group id.
						qty = 0.25;
						fraction = "1/4";
					}
				}
				//Update the item descriptions, add the items to the selected order list view
				for(Item selectedItem : items){
					//Update the item description
					selectedItem.setShortDescription(selectedItem.getShortDescription() + " - " + fraction);
					//Set the value of added item
					ItemVO itemVO = new ItemVO();
					//Set remarks objects
					List<RemarkVO> remarkListVO = itemVO.getRemarkList();
					// Each part gets its own ItemVO whose remark list is filled from the database,
					// so parts do not share remark objects.
					if(remarkListVO.size() == 0){
						List<Remark> remarksList = db.findRemarksFromAItemCode(selectedItem.getCode());
						for(Remark remark: remarksList)
							remarkListVO.add(new RemarkVO(remark.getCode(), remark.getShortDescription(), remark.getFullDescription(), remark.isIncluded(), remark.getPrice(), remark.isDefault()));
					}
					// This constructor takes the fractional group id in place of the composition
					// and caster arguments, linking the parts for pricing.
					ItemVO newSelectedItemVO = new ItemVO(selectedItem.getCode(), selectedItem.getShortDescription(), selectedItem.getFullDescription(), selectedItem.getPrice(), itemVO.getRemarkList(), itemVO.getRemarkDescription(), selectedItem.getIconCode(), qty, selectedItem.getCodeFind(), itemVO.getRemarkPrice(), fractionalGroupId, selectedItem.getProductQuestionList(),false,false,"");
					selectedItemsList.add(newSelectedItemVO);
				}
				// The new rows appear once the adapter is notified.
				dialog.cancel();
				//The preview list view is not empty
				tvNothingItem.setVisibility(View.INVISIBLE);
				//Refresh the order items list view
				itemListAdpter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Asks the server for the entity's price on a background thread, then opens the code numpad
	 * with it, or reports an error and clears the entity number.
	 */
	private void getPriceFromAEntity(final int entityId){
		// The progress dialog is dismissed from the UI thread once the reply arrives; this
		// activity's onDismiss is its dismiss listener.
		final ProgressDialog dialog = ProgressDialog.show(this, "", getText(R.string.label_dialog_msgConsultingPriceEntity), true);
		dialog.setOnDismissListener(this);
		Thread backgroundThread = new Thread(new Runnable() {
			private String response;
			private boolean isConnectionError = false;
			private boolean isServerError = false;
			@Override
			public void run() {
				
				GetPriceFromAEntity getPriceFromAEntity = new GetPriceFromAEntity();
				// processRequest runs on this background thread because it blocks on the network.
				this.response = getPriceFromAEntity.processRequest(serverIp, serverPort, databaseName, databaseUser, databasePassword, entityId);
				
				// "2004" marks the entity unavailable, "1900" a server error and "2001" a
				// connection failure; any other reply is read as the price.
				if(response.equals("2004")){
					isUnavailableEntity = true;
				} else if(response.equals("1900")){
					isServerError = true;
				} else if(response.equals("2001")){
					isConnectionError = true;
				}
				
				// View changes must happen on the UI thread, so the result is handled inside
				// runOnUiThread.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						dialog.dismiss();						

						// An unavailable entity gets a one-button dialog whose OK refreshes the
						// list and total and reopens the entity numpad in store-only mode.
						if(isUnavailableEntity){
							final Dialog dialog = new Dialog(AddItemActivity.this);
							Button btYes = openConfirmationDialogErrorEntity(dialog, "Verifique", "Este(a) "+ majorEntity +" não está disponível. Por favor, selecione outro(a) "+majorEntity+".");
							btYes.setOnClickListener(new OnClickListener() {
							    public void onClick(View v) {
							    	dialog.cancel();
							    	itemListAdpter.notifyDataSetChanged();
							    	
							    	calculateTotalPrice();
							    	setTvSubtotal(subtotal);
								    // Store-only mode means the reopened dialog's OK saves the
								    // number without restarting the item dialogs.
								    openAddEntityDialog(false, true);
								    
							    }
							});
							// Clearing the entity number makes send ask for it again.
							tvEntityNumber.setText("");
						} else {
							if(isConnectionError){
								Toast.makeText(getApplicationContext(), "Não foi possível conectar ao servidor. Verifique as configurações de rede e tente novamente.", Toast.LENGTH_LONG).show();
								tvEntityNumber.setText("");
							}else if(isServerError){
								Toast.makeText(getApplicationContext(), "Erro durante processamento do pedido. Por favor, entre em contato com o fornecedor do aplicativo.", Toast.LENGTH_LONG).show();
								tvEntityNumber.setText("");
							} else {
								// Double.parseDouble requires the reply to be a plain number with
								// a dot decimal.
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
	 * Sends the entity to the server queue on a background thread with the officer id, then
	 * updates the numpad that requested it.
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
				// Uses the same connection settings as the other services; the reply is kept for
				// the toast.
				this.response = sendToQueue.processRequest(serverIp, serverPort, databaseName, databaseUser, databasePassword, entityId, officerVO.getId());
				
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
							// After a successful send, the queue button is disabled and the title
							// shows a price of 0,00, the state openCodeDialog gives an entity with
							// no price.
							np.getBtQueue().setEnabled(false);
							np.getBtQueue().getBackground().setAlpha(80);
							String label = getText(R.string.label_dialog_entityPrice).toString();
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
	 * One-button message dialog. The button is returned without a listener, so each caller decides
	 * what OK does.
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
	 * Entity numpad. In start mode Cancel finishes the activity; in store-only mode (errorEntity)
	 * OK just records the number. Otherwise OK continues to the price check, the people count or
	 * the item dialogs.
	 */
	private void openAddEntityDialog(final boolean isFromStartActivity, final boolean errorEntity) {
		final Dialog dialog = new Dialog(AddItemActivity.this);
		dialog.setContentView(R.layout.template_entity_card_numpad_layout);
		dialog.setTitle("Número "+ majorEntity);
		// Full width so the numpad keys have room.
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    dialog.setCancelable(true);
    	dialog.show();
    	
    	Button btClientInfo = (Button) dialog.findViewById(R.id.btClientInfo);
		// Client info can be edited from here at any time; it only updates clientName and the
		// people count.
		btClientInfo.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		    	openAddClientInfoDialog();
		    }
		});
    	
    	TextView tvEntityDescription = (TextView) dialog.findViewById(R.id.tvEntityDescription);
		tvEntityDescription.setText(majorEntity+":");
		
    	final TextView tvEntityValue = (TextView) dialog.findViewById(R.id.tvEntityValue);    	
    	// The current entity number is pre-filled so the user can confirm or change it.
    	if(tvEntityNumber != null && !tvEntityNumber.getText().equals("")){
    		tvEntityValue.setText(tvEntityNumber.getText().toString());
    	}
    	
    	// The numpad writes its digits into tvEntityValue.
    	Numpad np = (Numpad) dialog.findViewById(R.id.numpad);
    	np.setTv(tvEntityValue);
    	
    	Button btBack = (Button) dialog.findViewById(R.id.btBack);
    	btBack.setText(getString(R.string.label_button_cancel));
    	Button btOk = (Button) dialog.findViewById(R.id.btOk);
    	
    	btBack.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		    	// Cancel fills a blank card number with "0" so later integer parsing of the card
		    	// number does not fail on empty text.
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
		    	
		    	// An empty number keeps the dialog open with a toast.
		    	if(tvEntityValue.getText().equals("")){
		    		Toast.makeText(getApplicationContext(), "Por favor, entre com o número do(a) "+majorEntity+".", Toast.LENGTH_LONG).show();
		    	}else{
		    		// Store-only mode records the number and stops, because an order is already in
		    		// progress.
		    		if(errorEntity){
		    			dialog.cancel();
		    			tvEntityNumber.setText(tvEntityValue.getText());
		    		}else{		    			
		    			tvEntityNumber.setText(tvEntityValue.getText());
		    			dialog.cancel();
		    			// The order of checks sets the next step: price check first, then people
		    			// count, then the item dialogs. The item dialogs are skipped while a combo
		    			// or composition is active.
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
	
	/**
	 * Client info dialog: name and people count. The document number fields are hidden. OK stores
	 * the name, and tapping the count switches to typing it.
	 */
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
    	
    	// The keyboard is forced open for the name field and hidden again by Cancel and OK.
    	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    	
    	final EditText etName = (EditText) dialog.findViewById(R.id.etName);
    	if(clientName != null && !clientName.equals("")){
    		etName.setText(clientName);
    	}
    	
    	// The document number label and field are hidden, so rg is set to "" on OK.
    	TextView tvRg = (TextView) dialog.findViewById(R.id.tvRg);
    	tvRg.setVisibility(View.GONE);
    	final EditText etRg = (EditText) dialog.findViewById(R.id.etRg);
    	etRg.setVisibility(View.GONE);
    	if(rg != null && !rg.equals("")){
    		etRg.setText(rg);
    	}
    	
    	Button btPlus = (Button) dialog.findViewById(R.id.btPlus);
    	Button btMinus = (Button) dialog.findViewById(R.id.btMinus);
    	
    	final TextView tvQuantity = (TextView) dialog.findViewById(R.id.tvQuantity);
    	// The count shown starts at 1 or more.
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
    	
    	// OK stores the name; the people count is already stored by plus and minus as they are
    	// pressed.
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
    	
    	// Plus writes the new count both to the label and to quantityPeople.
    	btPlus.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					int value = Integer.parseInt(tvQuantity.getText().toString());
					tvQuantity.setText(String.valueOf(value+1));
					quantityPeople = value+1;
				}catch(NumberFormatException e){
					tvQuantity.setText(String.valueOf(Double.valueOf(tvQuantity.getText().toString()).intValue()+1));
				}
				
			}
		});
    	
    	btMinus.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					int value = Integer.parseInt(tvQuantity.getText().toString());
					// Minus stops at 1.
					if(value > 1){
						tvQuantity.setText(String.valueOf(value-1));
						quantityPeople = value-1;
					}					
				}catch(NumberFormatException e){
					tvQuantity.setText(String.valueOf(Double.valueOf(tvQuantity.getText().toString()).intValue()));
				}
			}
		});
    	
    	// Tapping the count saves the name so far and replaces this dialog with the typed people
    	// count entry.
    	tvQuantity.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				clientName = etName.getText().toString();
		    	dialog.cancel();
		    	
				openAddPeopleQuantityDialog();
				
			}
		});		
	}
	
	/**
	 * Typed people count. A blank entry keeps the previous count; anything that is not a whole
	 * number shows a toast and keeps the dialog open.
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
    	
    	// tvPriceRemark is repointed at this dialog's field; the OK handler reads it.
    	tvPriceRemark = (EditText) dialog.findViewById(R.id.tvPriceRemark);
    	tvPriceRemark.setInputType(InputType.TYPE_CLASS_NUMBER);
    	
    	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    	
    	Button btOk = (Button) dialog.findViewById(R.id.btOk);	    	
    	btOk.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {			    	
		    	try {
		    		if(tvPriceRemark.getText().toString().length() > 0){
		    			tvPriceRemark.setText(tvPriceRemark.getText().toString().replace(",", "."));
		    			// The comma is swapped for a dot, so "2,5" becomes "2.5" and parseInt
		    			// rejects it.
		    			quantityPeople = Integer.parseInt(tvPriceRemark.getText().toString());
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

    /**
     * Card numpad. OK records the card number, adds the pending rows when called from the quantity
     * dialog, then calls send in card mode, which posts without another confirmation.
     */
    private void openAddCardDialog(final double quantityItems, final Group group, final Item item, final String initialLetter,
                                   final ItemVO itemVO, final Dialog parentDialog, final boolean hasOnlyOneLetter,
                                   final double quantityValue, final boolean isFromQuantity) {

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.template_numpad_layout);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dialog.setTitle("Número " + minorEntity);
        dialog.setCancelable(true);
        dialog.show();

        final TextView tvValue = (TextView) dialog.findViewById(R.id.tvValue);
        // The card defaults to "0" if OK is pressed without typing.
        tvValue.setText("0");
        final Numpad np = (Numpad) dialog.findViewById(R.id.numpad);
        np.setTv(tvValue);
        TextView description = (TextView) dialog.findViewById(R.id.tvDescription);
        description.setText(minorEntity + ":");

        final Button btBack = (Button) dialog.findViewById(R.id.btGenericLeft);
        btBack.setText(getString(R.string.label_button_cancel));

        final Button btOk = (Button) dialog.findViewById(R.id.btOk);

        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The card number is stored first, so the send that follows uses it.
                tvCardNumber.setText(tvValue.getText());

                if (isFromQuantity) {

                    // Rows are priced 0 while a combo head is in the order.
                    double price = 0.0;
                    if (!isCombo) {
                        price = item.getPrice();
                    }

                    // Without split, one row holds the whole count; both branches of the count
                    // test add the same row.
                    if (!item.isSplitQuantity()) {

                        if (quantityItems > 1) {

                            final String tokenVO = itemVO.getTokenCombo();

                            // Dependency rows sharing this item's combo token get this item's
                            // count.
                            for(ItemVO itemVOQuestions : selectedItemsList) {
                                //confere a ultima dependencia fixa
                                if(itemVOQuestions.isDependencyCombo() && tokenVO == (itemVOQuestions.getTokenCombo())) {
                                    itemVOQuestions.setQuantity(quantityItems);
                                }
                            }

                            selectedItemsList.add(
                                    new ItemVO(item.getCode(),
                                            item.getShortDescription(), item.getFullDescription(),
                                            price, itemVO.getRemarkList(), itemVO.getRemarkDescription(),
                                            item.getIconCode(), quantityItems, item.getCodeFind(),
                                            itemVO.getRemarkPrice(), itemVO.isComposition(), itemVO.getCompositionQuantity(),
                                            itemVO.isSplitQuantity(), item.getIsGroupCaster(), item.getIdGroupCaster(),
                                            item.getProductQuestionList(), itemVO.isCombo(), itemVO.isDependencyCombo(), itemVO.getTokenCombo()));

                        } else {

                            final String tokenVO = itemVO.getTokenCombo();

                            for(ItemVO itemVOQuestions : selectedItemsList) {
                                //confere a ultima dependencia fixa
                                if(itemVOQuestions.isDependencyCombo() && tokenVO == (itemVOQuestions.getTokenCombo())) {
                                    itemVOQuestions.setQuantity(quantityItems);
                                }
                            }

                            selectedItemsList.add(
                                    new ItemVO(item.getCode(),
                                            item.getShortDescription(), item.getFullDescription(),
                                            price, itemVO.getRemarkList(), itemVO.getRemarkDescription(),
                                            item.getIconCode(), quantityItems, item.getCodeFind(),
                                            itemVO.getRemarkPrice(), itemVO.isComposition(), itemVO.getCompositionQuantity(),
                                            itemVO.isSplitQuantity(), item.getIsGroupCaster(), item.getIdGroupCaster(),
                                            item.getProductQuestionList(), itemVO.isCombo(), itemVO.isDependencyCombo(), itemVO.getTokenCombo()));

                        }
                    } else {
                        final String tokenVO = itemVO.getTokenCombo();

                        for(ItemVO itemVOQuestions : selectedItemsList) {
                            //confere a ultima dependencia fixa
                            if(itemVOQuestions.isDependencyCombo() && tokenVO == (itemVOQuestions.getTokenCombo())) {
                                itemVOQuestions.setQuantity(quantityItems);
                            }
                        }

                        // With split, one row per unit, each carrying quantityValue.
                        for (int i = 0; i < quantityItems; i++) {

                            selectedItemsList.add(
                                    new ItemVO(item.getCode(),
                                            item.getShortDescription(), item.getFullDescription(),
                                            price, itemVO.getRemarkList(), itemVO.getRemarkDescription(),
                                            item.getIconCode(), quantityValue, item.getCodeFind(),
                                            itemVO.getRemarkPrice(), itemVO.isComposition(), itemVO.getCompositionQuantity(),
                                            itemVO.isSplitQuantity(), item.getIsGroupCaster(), item.getIdGroupCaster(),
                                            item.getProductQuestionList(), itemVO.isCombo(), itemVO.isDependencyCombo(), itemVO.getTokenCombo()));

                        }
                    }
                } else {

                    // From send, the passed Item and ItemVO are blank and quantityItems comes from
                    // send's caller. From the main Send button it is 0, so the loop adds nothing
                    // and only the card number is recorded.
                    final String tokenVO = itemVO.getTokenCombo();

                    for(ItemVO itemVOQuestions : selectedItemsList) {
                        //confere a ultima dependencia fixa
                        if(itemVOQuestions.isDependencyCombo() && tokenVO == (itemVOQuestions.getTokenCombo())) {
                            itemVOQuestions.setQuantity(quantityItems);
                        }
                    }

                    tvCardNumber.setText(tvValue.getText());

                    for (int i = 0; i < quantityItems; i++) {

                        selectedItemsList.add(
                                new ItemVO(item.getCode(),
                                        item.getShortDescription(), item.getFullDescription(),
                                        item.getPrice(), itemVO.getRemarkList(), itemVO.getRemarkDescription(),
                                        item.getIconCode(), quantityValue, item.getCodeFind(),
                                        itemVO.getRemarkPrice(), itemVO.isComposition(), itemVO.getCompositionQuantity(),
                                        itemVO.isSplitQuantity(), item.getIsGroupCaster(), item.getIdGroupCaster(),
                                        item.getProductQuestionList(), itemVO.isCombo(), itemVO.isDependencyCombo(), itemVO.getTokenCombo()));

                    }

                }

                // The placeholder is hidden because rows exist or are about to be sent.
                tvNothingItem.setVisibility(View.INVISIBLE);

                dialog.cancel();

                // The parent dialog is handed on so sendRequestApi can cancel it after posting.
                send(itemVO.getRemarkList(), quantityItems, parentDialog, group, initialLetter, hasOnlyOneLetter, selectCardToSend, true);

            }
        });
    }

    /**
     * People count numpad shown after the entity numpad. Back returns to the entity numpad; OK
     * stores the count and opens the item dialogs unless a combo or composition is active.
     */
    private void openAddPeopleQuantityDialog(final boolean isFromStartActivity) {

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.template_numpad_layout);
        dialog.setTitle("Número de pessoas");
        dialog.setCancelable(true);
        dialog.show();

        final TextView tvValue = (TextView) dialog.findViewById(R.id.tvValue);
        tvValue.setText("");
        final Numpad np = (Numpad) dialog.findViewById(R.id.numpad);
        np.setTv(tvValue);
        final TextView description = (TextView) dialog.findViewById(R.id.tvDescription);
        description.setText("Quantidade:");
        final Button btBack = (Button) dialog.findViewById(R.id.btGenericLeft);
        btBack.setText(getString(R.string.label_button_back));
        final Button btOk = (Button) dialog.findViewById(R.id.btOk);

        btBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                openAddEntityDialog(isFromStartActivity, false);
            }
        });

        btOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int peopleCount = 0;
                // A blank entry stores 0 people.
                if (tvValue.getText() != null && tvValue.getText().length() != 0) {
                    peopleCount = Integer.parseInt(tvValue.getText().toString());
                }
                quantityPeople = peopleCount;
                dialog.cancel();
                // The next step follows the same code, list or grid choice as the entity numpad.
                if (!isComposition && !isCombo) {
                    if (isPerformsWithCode) {
                        openCodeDialog();
                    } else if (enableGroupList) {
                        openGroupsListLayoutDialog();
                    } else {
                        openGroupsGridLayoutDialog();
                    }
                }

            }
        });
    }

    /**
     * Remarks checklist for one item. It toggles the included flag of the ItemVO's own remark
     * objects, and its price button edits the free-text remark and its price.
     */
    private void openItemRemarksDialog(final ItemVO itemVO, final String groupDescrtiption) {

        // The adapter wraps this list itself, so toggles change the item directly without a save
        // step.
        final List<RemarkVO> remarkList = itemVO.getRemarkList();

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.remarks_dialog_layout);

        // Same squeezed "group - code description" title as the quantity dialog.
        final String title = groupDescrtiption + " - " + itemVO.getCodeFind() + " " + itemVO.getShortDescription();
        SpannableStringBuilder ssBuilser = new SpannableStringBuilder(title);
        ScaleXSpan scaleSpan = new ScaleXSpan(0.7f);
        ssBuilser.setSpan(scaleSpan, 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        dialog.setTitle(ssBuilser);
        dialog.setCancelable(true);

        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Cancelling recomputes the total so toggled remark prices show in the subtotal.
        dialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                calculateTotalPrice();
            }
        });

        TextView tvRemarkDescription = (TextView) dialog.findViewById(R.id.tvRemarkDescription);
        // Free text longer than 10 characters shows its first 9. Example: "SEM CEBOLA E SAL" shows
        // "SEM CEBOL".
        if (itemVO.getRemarkDescription().equals("")) {
            tvRemarkDescription.setText("---");
        } else {
            String description = itemVO.getRemarkDescription();
            if (description.length() > 10) {
                description = description.substring(0, 9);
            }
            tvRemarkDescription.setText(description);
        }

        TextView tvPriceDescription = (TextView) dialog.findViewById(R.id.tvPriceDescription);
        // The current remark price is shown with a comma decimal.
        tvPriceDescription.setText(generalDecimalFormat.format(itemVO.getRemarkPrice()).replace(".", ","));

        final ListView lvGenList = (ListView) dialog.findViewById(R.id.lvGenList);
        final RemarksListAdapter<RemarkVO> remakrListAdpter = new RemarksListAdapter<RemarkVO>(getApplicationContext(), R.layout.remark_items_list_layout, remarkList);

        lvGenList.setAdapter(remakrListAdpter);

        lvGenList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RemarkVO remark = remarkList.get(position);
                // Each tap flips one remark between included and not included.
                remark.setIncluded(!remark.isIncluded());
                remakrListAdpter.notifyDataSetChanged();
            }
        });

        // With no remarks, the checklist is not shown at all and the free-text and price dialog
        // opens instead.
        if (itemVO.getRemarkList().isEmpty()) {
            openRemarkPriceDialog(itemVO, tvRemarkDescription, tvPriceDescription, groupDescrtiption);
        } else {
            dialog.show();
        }

        // OK closes the checklist and refreshes the order rows so their remark summary updates.
        final Button btOk = (Button) dialog.findViewById(R.id.btGeneric);
        btOk.setText(R.string.label_button_ok);
        btOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                itemListAdpter.notifyDataSetChanged();
            }
        });

        // The price button opens the free-text dialog, which writes back to this checklist's
        // labels.
        Button btPrice = (Button) dialog.findViewById(R.id.btPrice);
        btPrice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openRemarkPriceDialog(itemVO, tvRemarkDescription, tvPriceDescription, groupDescrtiption);
            }
        });

    }

    /**
     * Typed quantity or weight. It writes its result into the quantity dialog's label, where the
     * add buttons parse it.
     */
    private void openMannuallyQuantityDialog(String title, final TextView tvQuantity, final Item item) {

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.manually_quantity_dialog_layout);
        dialog.setTitle(getText(R.string.label_dialog_dishWeigth));
        dialog.setCancelable(true);
        dialog.show();

        // Full width for the entry field.
        LayoutParams lp = new LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        tvPriceRemark = (EditText) dialog.findViewById(R.id.tvPriceRemark);
        // Decimal and signed input are allowed; negative and zero values are handled below.
        tvPriceRemark.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        final Button btOk = (Button) dialog.findViewById(R.id.btOk);

        btOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // A blank entry closes the dialog and leaves the quantity unchanged.
                    if (tvPriceRemark.getText().toString().length() > 0) {

                        if (tvPriceRemark.getText().toString().contains(",")) {
                            tvPriceRemark.setText(tvPriceRemark.getText().toString().replace(",", "."));
                        }

                        String quantity = tvPriceRemark.getText().toString().replace(",", ".");

                        // Items without fractions take a typed fraction label as 1 and any other
                        // number as its decimal value, with zero or negative becoming 1. Example:
                        // "3" shows "3.0", since String.valueOf formats a double.
                        if (item.getIsFraction() == false) {

                            if (quantity.equals("1/2") || quantity.equals("1/3") || quantity.equals("1/4")) {
                                tvQuantity.setText("1");
                            } else {
                                double qtTv = Double.parseDouble(tvPriceRemark.getText().toString().replace(",", "."));
                                tvQuantity.setText(String.valueOf((qtTv > 0) ? qtTv : 1));
                            }

                        } else {

                            // Parsing only validates the entered value
                            double quantityRemark = Double.parseDouble(tvPriceRemark.getText().toString());

                            tvQuantity.setText((tvPriceRemark.getText().toString()));

                        }

                    }

                } catch (Exception e) {
                    // Text that cannot be parsed keeps the dialog open with a toast.
                    Toast.makeText(getApplicationContext(), "Por favor, digite um valor válido.", Toast.LENGTH_SHORT).show();
                    return;
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(tvPriceRemark.getWindowToken(), 0);

                dialog.cancel();
            }
        });
    }

    /**
     * Free-text remark with a price, edited through quick-word buttons and a keyboard. OK writes
     * both to the ItemVO and to the checklist's labels; closing recomputes the total.
     */
    private void openRemarkPriceDialog(final ItemVO itemVO, final TextView tvRemarkDescription, final TextView tvPriceDescription, final String groupDescrtiption) {

        final Dialog dialog = new Dialog(this);

        dialog.setContentView(R.layout.price_description_remark_dialog_layout);
        final String title = groupDescrtiption + " - " + itemVO.getCodeFind() + " " + itemVO.getShortDescription();
        SpannableStringBuilder ssBuilser = new SpannableStringBuilder(title);
        ScaleXSpan scaleSpan = new ScaleXSpan(0.7f);
        ssBuilser.setSpan(scaleSpan, 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        dialog.setTitle(ssBuilser);
        dialog.setCancelable(true);
        // A dismiss listener rather than a cancel listener, so the total is refreshed however the
        // dialog closes.
        dialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                calculateTotalPrice();
            }
        });

        dialog.show();

        LayoutParams lp = new LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        // Capitals are forced and the cursor is placed after the existing text for appending.
        final EditText etDescription = (EditText) dialog.findViewById(R.id.tvDescription);
        etDescription.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        etDescription.setText(itemVO.getRemarkDescription());
        etDescription.setFocusable(true);
        etDescription.setSelection(etDescription.getText().length());

        // tvPriceRemark is repointed at this dialog's price field.
        tvPriceRemark = (EditText) dialog.findViewById(R.id.tvPriceRemark);
        tvPriceRemark.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        final Button btOk = (Button) dialog.findViewById(R.id.btOk);

        btOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // A blank price counts as 0.
                double price = 0.0;

                try {
                    if (tvPriceRemark.getText().toString().length() > 0) {

                        if (tvPriceRemark.getText().toString().contains(",")) {
                            tvPriceRemark.setText(tvPriceRemark.getText().toString().replace(",", "."));
                        }

                        // The comma is swapped for a dot before parsing, so "2,50" is read as 2.5.
                        price = Double.parseDouble(tvPriceRemark.getText().toString());
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Por favor, digite um valor válido.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Clearing the text also clears the price, so a price never remains without a
                // description.
                if (etDescription.getText().toString().equals("")) {
                    itemVO.setRemarkPrice(0);
                    tvPriceDescription.setText(generalDecimalFormat.format(itemVO.getRemarkPrice()).replace(".", ","));
                    itemVO.setRemarkDescription("");
                    tvRemarkDescription.setText("---");
                } else {
                    itemVO.setRemarkPrice(price);
                    tvPriceDescription.setText(generalDecimalFormat.format(itemVO.getRemarkPrice()).replace(".", ","));
                    String description = etDescription.getText().toString();
                    itemVO.setRemarkDescription(description);
                    // The label shows at most 9 characters of text longer than 10, as in the
                    // checklist.
                    tvRemarkDescription.setText(description.length() > 10 ? description.substring(0, 9) : description);
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etDescription.getWindowToken(), 0);

                dialog.cancel();
            }
        });

        // Each quick word is appended with a trailing space, and the cursor moves to the end for
        // the next word.
        Button btWIthout = (Button) dialog.findViewById(R.id.btWithout);
        btWIthout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                etDescription.setText(etDescription.getText() + "SEM ");
                etDescription.setSelection(etDescription.getText().length());
            }
        });

        Button btWIth = (Button) dialog.findViewById(R.id.btWith);
        btWIth.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                etDescription.setText(etDescription.getText() + "COM ");
                etDescription.setSelection(etDescription.getText().length());
            }
        });

        Button btALittle = (Button) dialog.findViewById(R.id.btALittle);
        btALittle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                etDescription.setText(etDescription.getText() + "POUCO ");
                etDescription.setSelection(etDescription.getText().length());
            }
        });

        Button btMuch = (Button) dialog.findViewById(R.id.btMuch);
        btMuch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                etDescription.setText(etDescription.getText() + "MUITO ");
                etDescription.setSelection(etDescription.getText().length());
            }
        });

    }

	/**
	 * A tap on an order row opens that row's options.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long id) {
		openItemOptionsDialog(itemPosition);
	}
	
	/**
	 * Options for one order row. Zero-priced rows under a composition offer Quantity and Remarks;
	 * other rows offer Remarks and Delete, and Delete is refused for combo dependency rows.
	 */
	private void openItemOptionsDialog(int itemPostion) {
		ItemVO itemVO = selectedItemsList.get(itemPostion);
		// The group description is looked up by the row's search code for the title.
		String groupDescription = db.findGroupFromAItemCode(itemVO.getCodeFind());
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.simple_single_button_dialog_list_layout);
		// Set dialog title
		String title = groupDescription + " - " + itemVO.getCodeFind() + " "+ itemVO.getShortDescription();
		SpannableStringBuilder ssBuilser = new SpannableStringBuilder(title);
        ScaleXSpan scaleSpan = new ScaleXSpan(0.7f);
        ssBuilser.setSpan(scaleSpan, 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		dialog.setTitle(ssBuilser);
		dialog.setCancelable(true);
		dialog.show();
		// Generate item options list 
		List<String> optionList = new ArrayList<String>();
		// Composition components (price 0) cannot be deleted individually, so they get a quantity
		// editor instead.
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
				// The row is re-read at click time by its position.
				ItemVO itemVO = selectedItemsList.get(itemPostion);
				// Position 0 is Quantity for components, otherwise Remarks.
				if (position == 0) {
					if (isComposition && itemVO.getPrice() == 0) {
						openItemCompositionQuantityDialog(itemVO);
					} else {
						String groupDescription = db.findGroupFromAItemCode(itemVO.getCodeFind());
						openItemRemarksDialog(itemVO, groupDescription);
					}
					dialog.cancel();
				} else if (position == 1) {
					// Position 1 is Remarks for components, otherwise Delete.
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

		final Button btCancel = (Button) dialog.findViewById(R.id.btGeneric);
		btCancel.setText(R.string.label_button_cancel);
		btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	/**
	 * Quantity editor for a composition component. Plus and minus work in whole units and OK
	 * writes the value back to the row.
	 */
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
		lp.copyFrom(window.getAttributes());
		//This makes the dialog take up the full width
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);

		dialog.show();
		final Button btPlus = (Button) dialog.findViewById(R.id.btPlus);
		final Button btMinus = (Button) dialog.findViewById(R.id.btMinus);
		final TextView tvQuantity = (TextView) dialog.findViewById(R.id.tvQuantity);
		// The current quantity is shown as an integer, so 1.5 shows as 1.
		tvQuantity.setText(String.valueOf((int)itemVO.getQuantity()));
		
		btPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					int value = Integer.parseInt(tvQuantity.getText().toString());
					// Plus runs while the value is 50 or less, so the top is 51; minus stops at 0.
					if (value <= 50) {
						tvQuantity.setText(String.valueOf(value + 1));
					}
				} catch (NumberFormatException e) {
					 tvQuantity.setText(String.valueOf(Double.valueOf(tvQuantity.getText().toString()).intValue() + 1));
				}
			}});
		btMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					int value = Integer.parseInt(tvQuantity.getText().toString());
					if (value >= 1) {
						tvQuantity.setText(String.valueOf(value - 1));
					}
				} catch (NumberFormatException e) {
					 tvQuantity.setText(String.valueOf(Double.valueOf(tvQuantity.getText().toString()).intValue()));
				}
			}});

		final Button btOk = (Button) dialog.findViewById(R.id.btGeneric);
		btOk.setText(R.string.label_button_ok);
		btOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is parsed as a double and stored directly on the row; the list is
				// refreshed.
				itemVO.setQuantity(Double.valueOf(tvQuantity.getText().toString()));
				itemListAdpter.notifyDataSetChanged();
				dialog.cancel();
			}
			});
	}
	
	/**
	 * Asks for confirmation, then removes the row. For compositions and combo heads it clears the
	 * whole order and resets both flags; it also removes rows sharing a removed combo row's token.
	 */
	private void deleteItem(int itemPostion, final ItemVO itemVO){
		final Dialog confirmationDialog = new Dialog(AddItemActivity.this);
		// Without a remark list, this dialog's No only closes it.
		Button btYes = openConfirmationDialog(confirmationDialog, "Confirmação", "Deseja excluir o produto \"" + itemVO.getShortDescription() + "\"?", null, 0, null, null, null, false);
		btYes.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Token and combo flag are read before removal because the row may leave the list.
				String tokenCombo = itemVO.getTokenCombo() ;
				boolean isComboGroup = itemVO.isCombo() ;
								
				confirmationDialog.cancel();
				// Any delete during a composition empties the whole order and ends composition
				// mode.
				if(isComposition) {
					selectedItemsList.clear() ;
					isComposition = false ;
					isCombo = false ;
				} else if(isCombo) {
						// During a combo, deleting the head row (the composition item) clears
						// everything; other rows are removed alone.
						if(itemVO.isComposition()) {
							selectedItemsList.clear();
							isComposition = false ;
							isCombo = false ;
						} else
							selectedItemsList.remove(itemPostion) ;
				} else 
					selectedItemsList.remove(itemPostion);
				
				// When the deleted row was a combo parent, every remaining row with a different
				// token is kept and the list is refilled from that copy.
				List<ItemVO> list = new ArrayList<ItemVO>() ;
				if(isComboGroup) {
					for (ItemVO itemVO : selectedItemsList) 
						if(itemVO.getTokenCombo() != tokenCombo) 
							list.add(itemVO) ;
					selectedItemsList.removeAll(selectedItemsList);
					selectedItemsList.addAll(list);
				}
								
				// The total and list are refreshed, and the placeholder returns when the list is
				// empty.
				calculateTotalPrice();
				itemListAdpter.notifyDataSetChanged();
				if(selectedItemsList.size() == 0) {
					tvNothingItem.setVisibility(View.VISIBLE);
				}
			}});

	}
	
	/**
	 * Posts the order synchronously. It reads the entity and card numbers, fixes the transaction
	 * id, makes negative item codes positive, serializes the rows to JSON, calls SendRequestApi,
	 * then hands the returned body to saveRequestApi.
	 */
	private void sendRequestApi(Group group, Dialog dialog_, String initialLetter, boolean hasOnlyOneLetter, final double quantityItems, final List<ItemVO> selectedItemsList) {
		
		// Both numbers must be integer text; send fills a blank card with "0" beforehand.
		int entityId = Integer.parseInt(tvEntityNumber.getText().toString());
		int cardId = 0;
		// Without cards, the entity number is sent as the card id.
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
		
		// Negative codes are flipped in place on the passed rows, so -15 is sent as 15.
		for (ItemVO itemVO : selectedItemsList) {
			if (itemVO.getCode() < 0) {
				itemVO.setCode(itemVO.getCode() * -1);
			}
		}
		
		String jsonString = JSONUtil.serializeObject(selectedItemsList);
		SendRequestApi sendRequestApi = new SendRequestApi();
		// The call blocks until SendRequestApi returns; its result is the body that saveRequestApi
		// posts.
		String responseSendRequestApiBody = sendRequestApi.processRequest(serverIp, serverPort, databaseName, 
						databaseUser, databasePassword, jsonString, entityId, cardId, officerVO.getId(), isCriteriaIndividual, transactionId, clientName, rg, quantityPeople, transactionIdSendRequest);
		if (dialog_ != null) {
			dialog_.cancel();
		}			
		// The attempt counter restarts at 1 for each new order post.
		qtySendRequestApi[0] = 1;
		saveRequestApi(responseSendRequestApiBody) ;
	}
	

	/**
	 * Checks the card and entity with GetToken on a background thread. A free pair leads to the
	 * order being serialized and posted as in sendRequestApi; otherwise the problem is reported
	 * and Send is enabled again.
	 */
	private void checkCardAndSendRequestApi(Group group, Dialog dialog_, String initialLetter, boolean hasOnlyOneLetter, final double quantityItems, final List<ItemVO> selectedItemsList) {
		
		final int entityId = Integer.parseInt(tvEntityNumber.getText().toString());
		int cardId_ = 0;
		if (hasCard) {
			cardId_ = Integer.parseInt(tvCardNumber.getText().toString()) ;
		} else {
			cardId_ = Integer.parseInt(tvEntityNumber.getText().toString()) ;
		}
		final int cardId = cardId_ ;
		// The progress dialog ignores the back key and the search key, so it cannot be dismissed
		// while the check runs.
		final ProgressDialog dialog = new ProgressDialog(this) {

            @Override

            public boolean onSearchRequested() {

                return false;

            }

            @Override
            public void onBackPressed() {}

         };
		// Send stays disabled until one of the outcomes below enables it again.
		btSend.setEnabled(false);
		 dialog.setMessage(getText(R.string.label_dialog_msgSendingRequest));
		 dialog.setIndeterminate(true);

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
				// GetToken receives the card, entity and hasCard flag.
				response = getToken.processRequest(serverIp, serverPort, databaseName, 
						databaseUser, databasePassword, cardId, entityId, hasCard);
				//Check if client has entered a valid card
				if (response.equals("2000")) {
					// "2000" marks the card unavailable, "2004" the entity, a reply containing
					// "2005" a card already in use, "1900" a server error and "2001" a connection
					// failure.
					isUnavailableCard = true;
					if (dialog_ != null) {
						dialog_.cancel();
					}
				} else if(response.equals("2004")) {
					// For the unavailable, in-use and other rejection replies, the caller's dialog
					// is cancelled here on the background thread.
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
					// For any other reply, the transaction id and code signs are prepared here
					// before the UI thread posts the order.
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
					
				// The outcome is shown on the UI thread after the progress dialog closes.
				runOnUiThread(new Runnable() {

					public void run() {
						dialog.dismiss();
						if(isUnavailableCard) {
							// With cards, an unavailable card is cleared and the user chooses
							// another. Without cards, the entity number is cleared and the entity
							// dialog reopens in store-only mode.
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
						   // An unavailable entity uses the same message as the card and reopens
						   // the entity dialog in store-only mode.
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
							// A card in use reports the entity number it is tied to; the card
							// number is cleared and the flag reset right away.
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
							// The reply is expected to contain a ':' with data after it.
							String cardInUseInfo = response.split(":")[1];
							tvCardNumber.setText("");
							isCardInUse = false;
							btSend.setEnabled(true);
					   }else if(isConnectionError) {
						   // Connection and server errors keep the order and re-enable Send so the
						   // user can retry.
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
						   // On success, the rows are serialized and posted the same way as in
						   // sendRequestApi.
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
							// The counter restarts at 1 before the first post attempt.
							qtySendRequestApi[0] = 1;
							saveRequestApi(responseSendRequestApiBody) ;
					   }
					}						

				});

			}
		});

		backgroundThread.start();

	}

	/**
	 * Dismiss listener for the progress dialogs. After a successful order it clears the list,
	 * shows the placeholder and unchecks the service rate; it also clears the unavailable card and
	 * entity flags.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (this.onSuccessRequest){
			this.tvNothingItem.setVisibility(View.VISIBLE);
			this.selectedItemsList.clear();
			this.cbServiceRate.setChecked(false);
			this.onSuccessRequest = false;
		}
		
		// Resetting these flags keeps a later reply from reporting the same rejection.
		if (this.isUnavailableCard || this.isUnavailableEntity){
			this.isUnavailableCard = false;
			this.isUnavailableEntity = false;
		}
			
	}
	
	/**
	 * Set the subtotal field with an object of the type double.
	 */
	private void setTvSubtotal(double subtotal){
		// Example: subtotal 45.00 with rate 1.1 shows "R$49,50"; unchecked it shows "R$45,00".
		if (this.cbServiceRate.isChecked()){
			this.tvSubtotal.setText(this.generalDecimalFormat.format(this.serviceRate * subtotal).replace(".", ","));
		}
		else{
			this.tvSubtotal.setText(this.generalDecimalFormat.format(subtotal).replace(".", ","));
		}
	}
	
	/**
	 * Handles the main screen buttons and the service rate checkbox.
	 */
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
			case R.id.btAdd:
				// Add is refused during a composition, and during a combo whose components already
				// fill its composition quantity.
				if(isComposition){
            Toast.makeText(this.getApplicationContext(), "Por favor, envie os itens do pedido atual antes de continuar. ", Toast.LENGTH_LONG).show();
				}else {
					if(isCombo){
						// Sums component quantities after the head row with the same per-step int
						// truncation as the quantity dialog.
						int totalItems = 0;
						for(int i = 1; i < this.selectedItemsList.size(); i ++){
							totalItems += this.selectedItemsList.get(i).getQuantity();
						}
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
				// The main Send button passes no remarks, a count of 0 and no parent dialog, so a
				// confirmation No only closes itself.
				this.send(null, 0, null, null, null, false, selectCardToSend, false);
				break;
			case R.id.btAddEntity:
				// Store-only mode: changing the entity mid-order just records the new number.
				this.openAddEntityDialog(false, true);
				break;
			case R.id.cbServiceRate:
				// Toggling the rate recomputes the sum; calculateTotalPrice already shows it, so
				// the second call repeats that display.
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
		// Builds a copy of every row for sending, leaving the on-screen rows and their remark
		// objects unchanged.
		for (ItemVO itemVO: this.selectedItemsList){
			List<RemarkVO> newRemarkVOList = new ArrayList<RemarkVO>();
			for (int i = 0; i < itemVO.getRemarkList().size(); i++){
				RemarkVO remarkVO = itemVO.getRemarkList().get(i);
				/** Keep only remarks whose inclusion differs from the default */
				if ((!remarkVO.isDefault() || !remarkVO.isIncluded()) && (remarkVO.isDefault() || remarkVO.isIncluded())){
					newRemarkVOList.add(itemVO.getRemarkList().get(i));
				}
			}
			
			// The copy keeps every field of the row and replaces only its remark list with the
			// filtered one.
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

		// An empty order sends nothing and shows a toast.
		if (this.selectedItemsList.size() > 0){
			if (this.hasCard){
				// With cards, a blank entity number reopens the entity dialog in normal mode
				// before anything is sent.
				if (this.tvEntityNumber.getText().length() == 0){
					Toast.makeText(this.getApplicationContext(), "Por favor, entre com os n\u00fameros do(a) " + this.majorEntity + " e " + this.minorEntity + ".", Toast.LENGTH_LONG).show();
					this.openAddEntityDialog(false, false);	
				}
				else{
					// A blank card becomes "0" so it parses as an integer.
					if (this.tvCardNumber.getText().length() == 0){
						this.tvCardNumber.setText("0");
					}
					if (this.selectCardToSend){
						// From the card dialog the card is already chosen, so the order is posted
						// straight away.
						if (isFromCardDialog){
							this.sendRequestApi(group, dialog_, initialLetter, hasOnlyOneLetter, quantityItems, finalSelectedItemsList);
						}
						else{
							// Otherwise the card dialog opens with a blank item and count; its OK
							// records the card and calls send again in card mode.
							this.openAddCardDialog(quantityItems, group, new Item(), initialLetter, new ItemVO(), dialog_, hasOnlyOneLetter, 0, false);
						}
					}
					else{
						final Dialog dialog = new Dialog(this);
						// When remarks are passed, No in this confirmation also removes the rows
						// just added and returns to the picker.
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
				// Without cards, only the entity number is required before confirming.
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
			// The toast is the whole response for an empty order.
			Toast.makeText(this.getApplicationContext(), "Por favor, selecione pelo menos 1 produto antes de enviar o pedido.", Toast.LENGTH_LONG).show();
		}
		
	}

	
	/**
	 * Yes/No confirmation. It returns the Yes button for the caller to wire. When remarkListVO is
	 * given, No undoes the last addition and reopens the picker the rows came from.
	 */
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
		// No removes as many rows from the end as the count, rounded up by the loop: 2 removes
		// two, 0.5 removes one.
		btNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				if (remarkListVO != null){
					for (int i = 0; i < quantityItems; i++){
						AddItemActivity.this.selectedItemsList.remove(AddItemActivity.this.selectedItemsList.size() - 1);
					}
					
					AddItemActivity.this.itemListAdpter.notifyDataSetChanged();	
			          
			          if (AddItemActivity.this.selectedItemsList.isEmpty()){
			        	  AddItemActivity.this.tvNothingItem.setVisibility(View.VISIBLE);
			          }
					// The parent dialog must be given whenever remarks are passed, because it is
					// cancelled here.
					dialog_.cancel();
					// No letter means the item came from the code numpad or a picker start, so the
					// configured start dialog reopens.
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
						// With a letter, the item grid or list of that group reopens.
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
		// The status code is held in a one-element array because parseNetworkResponse, which runs
		// before onResponse for the same request, writes it and the anonymous listener reads it.
		final Integer[] statusHttp = {0};
		// Earlier reply parts are discarded for this attempt.
		this.responseRet = new String[3];
		Log.d("Json",sendRequestApiBody);
		/** The dialog will try make 3 times the request automatically */
		final ProgressDialog dialog = new ProgressDialog(this){
			// Back and search are ignored while the post is in flight.
			@Override
			public boolean onSearchRequested() {
				return false;
			}
			
			@Override
			public void onBackPressed() {
			}
		};
		this.btSend.setEnabled(false);

		// The title shows the attempt number out of 3, taken from the shared counter.
		dialog.setTitle(" Tentativa de envio " + this.qtySendRequestApi[0] + " / 3"); 
		dialog.setMessage(this.getText(R.string.label_dialog_msgSendingRequest));
		dialog.setIndeterminate(true);
		// onDismiss runs when this dialog closes and finishes the cleanup after success.
		dialog.setOnDismissListener(this);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		
		// Each attempt builds a new Volley queue and stops it in whichever listener fires.
		try {
			
			// A new queue is created on every attempt and stopped once its reply or error arrives.
			final RequestQueue requestQueue = Volley.newRequestQueue(this);

			// request url
			String url;
			// The URL uses the fixed port 6970, not serverPort.
			url = "http://"+this.serverIp+":6970/atendimentomobile";

			StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

			    @Override
			    public void onResponse(String response) {
			    	// The queue has finished its one request, so it is stopped.
			    	requestQueue.stop();
			    	// A reply shaped "x:message" has its second part shown. Example: "1:COMANDA
			    	// bloqueada" shows "COMANDA bloqueada".
			    	if(response.contains(":")){
			    		exceptionResponse = false;
			    		responseRet = response.split(":");
				    	responseBody = responseRet[1];
			    	}else{
			    		// A reply without ':' is shown whole, and the error dialog's OK then
			    		// leaves the numbers as they are.
			    		exceptionResponse = true;
			    		responseBody = response;
			    	}
			    	Log.i("LOG_RESPONSE I", response);
			    	Log.d(" Qty On Response ", qtySendRequestApi[0].toString());
			    	if (dialog != null){
						dialog.cancel();
					}
			    	// Only statuses 201 and 208 count as success; any other status reaching
			    	// onResponse, such as 200, shows the server text in the error dialog.
			    	if (statusHttp[0] == 201 || statusHttp[0] == 208){
					  	AddItemActivity.this.onSuccessRequest = true;
					  	Toast.makeText(AddItemActivity.this.getApplicationContext(), "Pedido enviado com sucesso!", Toast.LENGTH_LONG).show();
					  	// On success the activity closes right after the toast.
					  	AddItemActivity.this.finish();
			    	}else{
			    		// On rejection the order stays, and the list and subtotal are refreshed
			    		// before the message.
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
						        	// A message containing "COMANDA" clears the card number; any
						        	// other clears the entity number. The entity dialog reopens
						        	// only when majorEntity names the cleared key.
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
			    	// The failed attempt's queue is stopped before any retry builds a new one.
			    	requestQueue.stop();
			    	Log.d(" Qty Error Volley ", qtySendRequestApi[0].toString());
			    	/** Requests more two times */
			      if (qtySendRequestApi[0] < 3){
			    	  // Attempts 1 and 2 lead to another call with the same body; the third
			    	  // failure shows the error dialog.
			    	  qtySendRequestApi[0]++;
			    	  if (dialog != null){
							dialog.cancel();
						}
			    	  
			    	  // The retry opens its own progress dialog titled with the new attempt
			    	  // number.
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
					// After three failures the order stays on screen for a later retry.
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
			    	
			        // The body is encoded as UTF-8 bytes, decoded, then encoded again, which gives
			        // the same UTF-8 bytes as the first encoding.
			        byte[] body = null;
			        byte[] utf8 = null;
					try {
						utf8 = sendRequestApiBody.getBytes("UTF-8");

						String decodedBody = new String(utf8, Charset.forName("UTF-8"));
					    if (sendRequestApiBody != null) {
					          body = decodedBody.getBytes("utf-8");
					      }
					} catch (UnsupportedEncodingException e1) {
						VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
		                		sendRequestApiBody, "utf-8");
					}
			        return body;
			    }

			    // The JSON content type with UTF-8 is sent on every attempt.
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

					// Stores the status for onResponse before Volley parses the body as a string.
					statusHttp[0] = response.statusCode;

			        return super.parseNetworkResponse(response);
			    }
			};

			// Volley's own retries are switched off, with a 5000 ms timeout; retrying is done by
			// the error listener through the shared counter.
			int maxRetries = 0;  
			RetryPolicy policy = new DefaultRetryPolicy(5000, maxRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

			stringRequest.setRetryPolicy(policy);
			requestQueue.add(stringRequest);

		} catch (Exception e) {
			// Exceptions while building or queuing the request use the same three-attempt rule as
			// network errors.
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
				  
				// After the third failure, a message reports that the server could not be reached.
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
		
		// Runs as soon as the request is queued, not when the reply arrives, so Send is enabled
		// again while the post is pending.
		this.btSend.setEnabled(true);
    
	}

	@Override
	public void onBackPressed() {
		// Back with rows in the order asks before discarding them; without rows it closes at once.
		if (this.selectedItemsList.size() > 0){
			final Dialog dialog = new Dialog(this);
			// No remark list is passed, so No only closes the confirmation.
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

	/**
	 * Opens the dialog for the question at the given position of the item's product questions.
	 */
	private void openItemQuestionsDialog(final ItemVO itemVO, final Integer positionQuestion) {
		// Shows one product question of the item. OK moves to the next question by calling this
		// method again, and the last step turns the chosen answers into remarks, free text and
		// dependent combo rows.
		final List<QuestionsAnswersVO> questionsAnswersList = itemVO.getProductQuestionVOList().get(positionQuestion)
				.getQuestionsAnswersVOList();
		// Creating and configuring question dialog
		final Dialog dialog = new Dialog(this);
		// Steps are numbered from 1 for display; stepNumber also serves as the next question's
		// index.
		final Integer stepNumber = positionQuestion + 1;
		// The counter restarts for each question and is recounted from the included flags below.
		qtyAnswerSelected = 0;

		dialog.setContentView(R.layout.questions_dialog_layout);
		// The title is code and description, squeezed like the other item titles.
		String title = itemVO.getCodeFind() + " " + itemVO.getShortDescription();
		SpannableStringBuilder ssBuilser = new SpannableStringBuilder(title);
		ScaleXSpan scaleSpan = new ScaleXSpan(0.7f);
		ssBuilser.setSpan(scaleSpan, 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		dialog.setTitle(ssBuilser);

		dialog.setCancelable(true);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		final TextView tvRemarkDescription = (TextView) dialog.findViewById(R.id.txRemark);
		final TextView tvStepQtdy = (TextView) dialog.findViewById(R.id.txStep);
		final TextView tvQtAnswersMaxMin = (TextView) dialog.findViewById(R.id.tvQtAnswersMaxMin);
		// Minimum and maximum come from the first answer of the list; the label joins them with no
		// spaces, for example "Mínimo:1Máximo:3".
		String qtdyAnswers = "Mínimo:" + questionsAnswersList.get(0).getAnswerMin() + "Máximo:"
				+ questionsAnswersList.get(0).getAnswerMax();
		tvQtAnswersMaxMin.setText(qtdyAnswers);
		// Example: the second of three questions shows "Passo 2 de 3".
		String step = "Passo " + stepNumber + " de " + itemVO.getProductQuestionVOList().size();

		tvStepQtdy.setText(step);
		String description = itemVO.getProductQuestionVOList().get(positionQuestion).getQuestionsAnswersVOList().get(0)
				.getDescription();
		tvRemarkDescription.setText(description);

		Button btOk = (Button) dialog.findViewById(R.id.btGeneric);
		btOk.setText(R.string.label_button_ok);
		// The OK label reads "CONCLUIR" on the last step and "PROXIMO" otherwise.
		if (stepNumber == itemVO.getProductQuestionVOList().size()) {
			btOk.setText("CONCLUIR");
		} else {
			btOk.setText("PROXIMO");
		}

		// Answers already included, from defaults or an earlier pass, count toward the limits.
		for (QuestionsAnswersVO questionsVO : questionsAnswersList) {
			if (questionsVO.isIncluded()) {
				qtyAnswerSelected++;
			}
		}

		final ListView lvGenList = (ListView) dialog.findViewById(R.id.lvGenList);
		final QuestionListAdapter<QuestionsAnswersVO> questionAnswerListAdapter = new QuestionListAdapter<QuestionsAnswersVO>(
				getApplicationContext(), R.layout.remark_items_list_layout, questionsAnswersList);
		lvGenList.setAdapter(questionAnswerListAdapter);

		lvGenList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Recounting from the flags on every tap keeps the counter right even if flags
				// were changed elsewhere.
				qtyAnswerSelected = 0;

				for (QuestionsAnswersVO qVo : questionsAnswersList) {
					if (qVo.isIncluded() == true) {
						qtyAnswerSelected++;
					}
				}

				QuestionsAnswersVO questionAnswer = questionsAnswersList.get(position);
				// At the maximum, new selections are refused, but an included answer can still be
				// removed.
				if (qtyAnswerSelected >= questionsAnswersList.get(0).getAnswerMax() && !questionAnswer.isIncluded()) {
					Toast.makeText(getApplicationContext(), "Selecionado máximo de itens permitido", Toast.LENGTH_LONG)
							.show();
				} else {
					if (questionAnswer.isIncluded()) {
						questionAnswer.setIncluded(false);
						qtyAnswerSelected--;
					} else {
						questionAnswer.setIncluded(true);
						qtyAnswerSelected++;
					}
					questionAnswerListAdapter.notifyDataSetChanged();
				}
			}
		});

		btOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// OK requires the count to be within the first answer's minimum and maximum.
				if (qtyAnswerSelected <= questionsAnswersList.get(0).getAnswerMax()
						&& qtyAnswerSelected >= questionsAnswersList.get(0).getAnswerMin()) {

					// Earlier steps keep their choices in the included flags, so the last step can
					// read every question.
					if (stepNumber < itemVO.getProductQuestionVOList().size()) {
						dialog.cancel();
						openItemQuestionsDialog(itemVO, stepNumber);
					} else {
						// Generate token
						TokenUtil tokenUtil = new TokenUtil();
						// A new random token links this item to the rows added from its type-2
						// answers.
						String tokenItemVO = tokenUtil.randomString();

						List<RemarkVO> remarkList = new ArrayList<RemarkVO>();

						// Answering a combo item again reuses its token and first removes the rows
						// added with that token, so the rows are not duplicated.
						if (itemVO.isCombo()) {
							tokenItemVO = itemVO.getTokenCombo();
							List<ItemVO> listItemVO = new ArrayList<ItemVO>();

							for (ItemVO itemV : selectedItemsList) {
								if (itemV.getTokenCombo() != tokenItemVO) {
									listItemVO.add(itemV);
								}

							}

							// The list object is emptied and refilled rather than replaced,
							// because the adapter holds this same list.
							selectedItemsList.removeAll(selectedItemsList);

							if (listItemVO.size() > 0) {
								selectedItemsList.addAll(listItemVO);
							}

						}

						// Walks every step's answers, not only this one, because earlier steps
						// left their choices in the included flags. The free-text remark is rebuilt
						// from them, so answering again does not repeat it.
						itemVO.setRemarkDescription("");
						for (ProductQuestionVO productQuestionVO : itemVO.getProductQuestionVOList()) {
							for (QuestionsAnswersVO questionsAnswersVO : productQuestionVO.getQuestionsAnswersVOList()) {
								if (questionsAnswersVO.isIncluded()) {
									/* Verifica se é observação padrão (type=1) ou cadastrada (type=0) */

									if (questionsAnswersVO.getType() == 1 || questionsAnswersVO.getType() == 0) {
										// Type 1 answers become included, non-default remarks,
										// which send keeps and the list shows with "C/".
										if (questionsAnswersVO.getType() == 1) {
											RemarkVO remarkVO = new RemarkVO(questionsAnswersVO.getIdRemark(),
													questionsAnswersVO.getRemark(), questionsAnswersVO.getRemark(), true,
													questionsAnswersVO.getPrice(), false);
											remarkList.add(remarkVO);
										}

										// Type 0 answers are joined into the free-text remark with
										// " , " between them, and their prices are added to the
										// item's price.
										if (questionsAnswersVO.getType() == 0) {
											if (itemVO.getRemarkDescription().replace(" ", "").length() > 0) {
												itemVO.setRemarkDescription(itemVO.getRemarkDescription().concat(" , ")
														+ questionsAnswersVO.getRemark());
											} else {
												itemVO.setRemarkDescription(questionsAnswersVO.getRemark());
											}

											itemVO.setPrice(itemVO.getPrice() + questionsAnswersVO.getPrice());
										}
									}

									/* Adiciona itens quando type == 2 */
									if (questionsAnswersVO.getType() == 2) {

										// Type 2 answers make the item a combo parent and add a
										// row for the answer: quantity 1, the answer's price,
										// marked as a dependency with the shared token.
										itemVO.setTokenCombo(tokenItemVO);
										itemVO.setCombo(true);
										List<RemarkVO> list = new ArrayList<RemarkVO>();
										List<ProductQuestionVO> listQ = new ArrayList<ProductQuestionVO>();
										selectedItemsList
												.add(new ItemVO(questionsAnswersVO.getCode(),
														questionsAnswersVO.getShortDescription(),
														questionsAnswersVO.getFullDescription(),
														questionsAnswersVO.getPrice(), list, "", 0, 1d,
														questionsAnswersVO.getCodeAnswer().toString(), 0.0D, 0L,
														listQ, false, true, tokenItemVO));
									}
								}
							}
						}

						// The remark list is replaced by the type-1 answers, so remarks loaded
						// earlier from the database are no longer on the item.
						itemVO.setRemarkList(remarkList);

						// Closing the last step returns to the quantity dialog, whose add buttons
						// copy these fields into the new rows.
						dialog.cancel();
					}

				} else {
					// The minimum message uses "item" for 1 and "itens" for more.
					String itemWord = " item";

					if (questionsAnswersList.get(0).getAnswerMin() > 1) {
						itemWord = " itens";
					}

					String msg = "Selecione no mínimo " + questionsAnswersList.get(0).getAnswerMin() + itemWord;
					Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		});

		dialog.show();

	}

	/**
	 * This class extends ArrayAdapter(super class) in order to use an specific layout for question answers list. This class renders the new layout.
	 */
	private class QuestionListAdapter<T> extends ArrayAdapter<QuestionsAnswersVO> {
		private int textViewResourceId;
		private TextView tvDescription;
		private CheckBox cbIsSelected;

		/**
		 * Wraps the answer list of one question; the dialog's click handler toggles the flags and
		 * notifies this adapter.
		 */
		public QuestionListAdapter(Context context, int textViewResourceId,
				List<QuestionsAnswersVO> itemList) {
			super(context, textViewResourceId, itemList);
			this.textViewResourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each bind shows the answer's remark text and sets the checkbox from its included
			// flag, so recycled rows never keep another answer's check.
			QuestionsAnswersVO question = getItem(position);
			LinearLayout rowView;

			// A new row wraps the inflated layout in a LinearLayout; recycled rows are cast back
			// to that type.
			if (convertView == null) {
				rowView = new LinearLayout(getContext());

				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
				vi.inflate(textViewResourceId, rowView, true);
			} else {
				rowView = (LinearLayout) convertView;
			}

			tvDescription = (TextView) rowView.findViewById(R.id.tvDescription);
			cbIsSelected = (CheckBox) rowView.findViewById(R.id.cbIsSelected);

			tvDescription.setText(question.getRemark());

			cbIsSelected.setChecked(question.isIncluded());

			return (rowView);
		}
	}

	/**
	 * This class extends BaseAdapter(super class) in order to use an specific layout for the item grid. This class renders the new layout.
	 */
	private class ItemAdapter extends BaseAdapter {
		private List<Item> completeItemList;

		/**
		 * Keeps a reference to the list it is given; the search replaces the whole adapter instead
		 * of changing this list.
		 */
		public ItemAdapter(List<Item> completeItemList) {
			this.completeItemList = completeItemList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.grid_layout_no_image, null);
			} else {
				view = convertView;
			}

			TextView tv = (TextView) view.findViewById(R.id.tvGenericItems);

			// Dark mode colours each cell as it is bound.
			if (modeDisplay.equalsIgnoreCase("dark")) {
				tv.setBackgroundColor(Color.BLACK);
				tv.setTextColor(Color.WHITE);
			}

			tv.setText(completeItemList.get(position).getShortDescription());

			return (view);
		}

		@Override
		public int getCount() {
			return (completeItemList.size());
		}

		/**
		 * getItem and getItemId return placeholders, so the dialogs resolve clicks through their
		 * own lists by position.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
	}

	/**
	 * This class extends BaseAdapter(super class) in order to use an specific layout for the group grid. This class renders the new layout.
	 */
	private class GroupAdapter extends BaseAdapter {
		/**
		 * Like ItemAdapter, but for groups, with trimmed descriptions.
		 */
		private List<Group> completeGroupList;

		public GroupAdapter(List<Group> completeGroupList) {
			this.completeGroupList = completeGroupList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.grid_layout_no_image, null);
			} else {
				view = convertView;
			}

			TextView tv = (TextView) view.findViewById(R.id.tvGenericItems);

			if (modeDisplay.equalsIgnoreCase("dark")) {
				tv.setBackgroundColor(Color.BLACK);
				tv.setTextColor(Color.WHITE);
			}

			tv.setText(completeGroupList.get(position).getShortDescription().trim());

			return (view);
		}

		@Override
		public int getCount() {
			return (completeGroupList.size());
		}

		/**
		 * Clicks are resolved through listGroupsFilter, not through this method.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
	}

	/**
	 * This class extends ArrayAdapter(super class) in order to use an specific layout for remarks list. This class renders the new layout.
	 */
	private class RemarksListAdapter<T> extends ArrayAdapter<RemarkVO> {
		/**
		 * Checklist rows for RemarkVO objects, showing the full description and the included flag.
		 */
		private int textViewResourceId;
		private TextView tvDescription;
		private CheckBox cbIsSelected;

		public RemarksListAdapter(Context context, int textViewResourceId,
				List<RemarkVO> itemList) {
			super(context, textViewResourceId, itemList);
			this.textViewResourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RemarkVO remark = getItem(position);
			LinearLayout rowView;

			if (convertView == null) {
				rowView = new LinearLayout(getContext());

				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
				vi.inflate(textViewResourceId, rowView, true);
			} else {
				rowView = (LinearLayout) convertView;
			}

			tvDescription = (TextView) rowView.findViewById(R.id.tvDescription);
			cbIsSelected = (CheckBox) rowView.findViewById(R.id.cbIsSelected);

			// The full description is shown, matching the text used in the order row's "S/" and
			// "C/" summary.
			tvDescription.setText(remark.getFullDescription());

			cbIsSelected.setChecked(remark.isIncluded());

			return (rowView);
		}
	}

	/**
	 * This class extends ArrayAdapter(super class) in order to use an specific layout for products list. This class renders the new layout.
	 */
	private class ItemListAdapter<T> extends ArrayAdapter<ItemVO> {
		/**
		 * Order rows: code and description, price or unit count, a summary of remark changes and
		 * free text. Composition rows are highlighted in yellow.
		 */
		private int textViewResourceId;
		private TextView tvDescription, tvRemarksDescription, tvPrice;
		private LinearLayout llRowContainer;

		public ItemListAdapter(Context context, int textViewResourceId,
				List<ItemVO> itemList) {
			super(context, textViewResourceId, itemList);
			this.textViewResourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Binding the first row sets the activity's subtotal to 0; calculateTotalPrice
			// rebuilds it when totals are next computed.
			if (position == 0) {
				subtotal = 0;
			}

			ItemVO itemVO = getItem(position);
			LinearLayout rowView;

			if (convertView == null) {
				rowView = new LinearLayout(getContext());

				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
				vi.inflate(textViewResourceId, rowView, true);
			} else {
				rowView = (LinearLayout) convertView;
			}

			llRowContainer = (LinearLayout) rowView.findViewById(R.id.llRowContainer);
			tvRemarksDescription = (TextView) rowView.findViewById(R.id.tvRemarksDescription);
			tvDescription = (TextView) rowView.findViewById(R.id.tvDescription);

			// Counts above 1 are shown as a truncated integer in brackets, so 2.5 shows "(2)".
			if (itemVO.getQuantity() > 1) {
				tvDescription.setText(itemVO.getCodeFind() + " - " + itemVO.getShortDescription() + " ("
						+ (int) itemVO.getQuantity() + ")");
			} else {
				tvDescription.setText(itemVO.getCodeFind() + " - " + itemVO.getShortDescription());
			}

			tvPrice = (TextView) rowView.findViewById(R.id.tvPrice);

			// Zero-priced rows during a combo or composition show their unit count, for example "3
			// und."; other free rows show "0,00".
			if (itemVO.getPrice() == 0.00 && (isComposition || isCombo)) {
				tvPrice.setText((int) itemVO.getQuantity() + " und.");
			} else if (itemVO.getPrice() == 0.00) {
				tvPrice.setText("0,00");
			} else {
				// Priced rows show calculateItemPrice, so fractions reflect the current pricing
				// criteria and the remark prices.
				tvPrice.setText(generalDecimalFormat.format(calculateItemPrice(itemVO)).replace(".", ","));
			}

			// Composition rows switch to black text on yellow; other rows use the list background
			// with white text.
			if (itemVO.isComposition()) {
				llRowContainer.setBackgroundColor(Color.YELLOW);
				tvRemarksDescription.setTextColor(Color.BLACK);
				tvDescription.setTextColor(Color.BLACK);
				tvPrice.setTextColor(Color.BLACK);
			} else {
				llRowContainer.setBackgroundResource(R.color.bg_gradient_element_list);
				tvRemarksDescription.setTextColor(Color.WHITE);
				tvDescription.setTextColor(Color.WHITE);
				tvPrice.setTextColor(Color.WHITE);
			}

			List<RemarkVO> remarkList = itemVO.getRemarkList();
			String remarksDescription = "";

			if (remarkList != null) {
				for (int i = 0; i < remarkList.size(); i++) {
					// A default remark that was removed shows as "S/ name"; an extra that was
					// added shows as "C/ name". Unchanged remarks are left out.
					if (itemVO.getRemarkList().get(i).isDefault() && !itemVO.getRemarkList().get(i).isIncluded()) {
						remarksDescription = remarksDescription + "S/ "
								+ itemVO.getRemarkList().get(i).getFullDescription() + ", ";
					}

					if (!itemVO.getRemarkList().get(i).isDefault() && itemVO.getRemarkList().get(i).isIncluded()) {
						remarksDescription = remarksDescription + "C/ "
								+ itemVO.getRemarkList().get(i).getFullDescription() + ", ";
					}
				}
			}

			// The trailing separator is trimmed. Example: "S/ CEBOLA, C/ BACON".
			if (remarksDescription.endsWith(", ")) {
				remarksDescription = remarksDescription.substring(0, remarksDescription.length() - 2);
			}

			if (itemVO.getRemarkDescription() != null && itemVO.getRemarkDescription().length() > 0) {
				if (remarksDescription.length() > 0) {
					// Free text is appended with its price in brackets, formatted without the
					// dot-to-comma swap used in the price column.
					remarksDescription = remarksDescription + ", " + itemVO.getRemarkDescription() + "("
							+ generalDecimalFormat.format(itemVO.getRemarkPrice()) + ")";
				} else {
					remarksDescription = remarksDescription + itemVO.getRemarkDescription() + "("
							+ generalDecimalFormat.format(itemVO.getRemarkPrice()) + ")";
				}
			}

			tvRemarksDescription.setText(remarksDescription);

			return (rowView);
		}
	}

	/**
	 * This class extends BaseAdapter(super class) in order to use an specific ImageAdapter for image grids. This class renders the new layout.
	 */
	private class ImageAdapter extends BaseAdapter {
		private List<String> iconResourceList;
		private List<Integer> itemIdList;
		private List<String> itemNameList;

		/**
		 * The three lists are indexed in step: position n gives the icon path, label and id of one
		 * cell.
		 */
		public ImageAdapter(List<String> iconResourceList, List<String> itemNameList, List<Integer> itemIdList) {
			this.iconResourceList = iconResourceList;
			this.itemNameList = itemNameList;
			this.itemIdList = itemIdList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.grid_content_layout, null);
			} else {
				view = convertView;
			}

			TextView tv = (TextView) view.findViewById(R.id.tvGenericDescription);
			tv.setText(itemNameList.get(position));

			// The label size comes from the font preference.
			tv.setTextSize(fontGroupSize);

			ImageView iv = (ImageView) view.findViewById(R.id.icon_image);

			// A negative id shows the bookmark drawable. Otherwise the icon file is decoded, and
			// BitmapFactory returns null for a missing file, leaving the image empty.
			if (itemIdList.get(position) < 0) {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.bookmark));
			} else {
				iv.setImageBitmap(BitmapFactory.decodeFile(iconResourceList.get(position)));
			}

			return (view);
		}

		@Override
		public int getCount() {
			// The cell count follows the icon list, which the callers fill alongside the name and
			// id lists.
			return (iconResourceList.size());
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
