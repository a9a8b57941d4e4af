package obvitia.br.infoluckmobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import obvitia.br.infoluckmobile.R;
import obvitia.br.infoluckmobile.model.DatabaseHelper;
import obvitia.br.infoluckmobile.model.bean.Group;
import obvitia.br.infoluckmobile.model.bean.Item;
import obvitia.br.infoluckmobile.vo.ItemVO;
import obvitia.br.infoluckmobile.vo.OfficerVO;
import obvitia.br.infoluckmobile.vo.RemarkVO;
import obvitia.br.infoluckserver.apiservice.SendRequestApi;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Order entry screen: picks a table or card entity, adds items through group and item dialogs, and
 * keeps the subtotal, including fractional pricing and the optional service rate.
 */
public class AddItemActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener,
        DialogInterface.OnDismissListener {
    private Button btAdd;
    private Button btAddEntity;
    private Button btSend;
    private CheckBox cbServiceRate;
    private String clientName;
    private DecimalFormat codeDecimalFormat;
    private List<Group> completeGroupList;
    private String databaseName;
    private String databasePassword;
    private String databaseUser;
    private DatabaseHelper db;
    private double entityPrice;
    private Integer fontGroupSize;
    private DecimalFormat generalDecimalFormat;
    private GroupAdapter groupAdapter;
    private boolean isCheckEntityValue;
    private boolean isCriteriaIndividual;
    private boolean isPerformsWithCode;
    private ItemAdapter itemAdapter;
    private ItemListAdapter<String> itemListAdpter;
    private List<Group> listGroupsFilter;
    private List<Item> listItemsFilter;
    private ListView lvSelectedItems;
    private String majorEntity;
    private String minorEntity;
    private OfficerVO officerVO;
    private String productSizes;
    private String responseBody;
    private String rg;
    private RelativeLayout rlCardInfo;
    private List<ItemVO> selectedItemsList;
    private SendRequestApi sendRequestApi;
    private String serverIp;
    private String serverPort;
    private float serviceRate;
    private SharedPreferences sharedPreferences;
    private boolean showPeopleQuantity;
    private String transactionId;
    private String transactionIdSendRequest;
    private TextView tvCardNumber;
    private TextView tvEntityNumber;
    private TextView tvMajorEntity;
    private TextView tvMinorEntity;
    private TextView tvNothingItem;
    private EditText tvPriceRemark;
    private TextView tvServiceRate;
    private TextView tvSubtotal;
    private TextView tvUsername;
    /**
     * Running total of the selected items, recomputed from scratch by calculateTotalPrice.
     */
    private double subtotal = 0.0;
    private boolean onSuccessRequest = false;
    private boolean isUnavailableCard = false;
    private boolean isUnavailableEntity = false;
    private boolean isCardInUse = false;
    private boolean hasCard = true;
    private boolean enableDirectSend = true;
    private boolean selectCardToSend = true;
    private boolean enableClientInfo = true;
    private boolean enableItemList = true;
    private boolean enableGroupList = true;
    private int quantityPeople = 0;
    private boolean isComposition = false;
    private boolean isCombo = false;
    String modeDisplay = "";
    String columnGrid = "";
    Integer[] qtySendRequestApi = {1};
    private String[] responseRet = new String[3];
    private boolean exceptionResponse = false;
    Integer qtyAnswerSelected = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_items_layout);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The launching intent must carry the officer under the "USER" key, because its name is
        // shown right away.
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
        // The service rate starts applied on every new order.
        cbServiceRate.setChecked(true);
        cbServiceRate.setOnClickListener(this);

        // Every configuration value below is read once here, so preference changes only take
        // effect when the activity is created again.
        sharedPreferences = getSharedPreferences("obvitia_mobile_settings", Context.MODE_PRIVATE);
        int serviceRatePref = sharedPreferences.getInt("service_rate", 10);
        tvServiceRate.setText("+"+serviceRatePref+"%");
        // Service rate becomes a multiplier: the default of 10 gives 10 * 0.01 + 1.0 = 1.10, so a
        // subtotal of 50.00 with the rate applied is 55.00.
        serviceRate = serviceRatePref * 0.01F + 1.0F;
        // Money is shown with the R$ prefix and two decimals, so 5.5 is displayed as R$5.50;
        // codeDecimalFormat uses the same pattern without the prefix.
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
        // The preference key "medium" drives isCriteriaIndividual; its default of true prices each
        // fraction individually.
        isCriteriaIndividual = sharedPreferences.getBoolean("medium", true);
        isCheckEntityValue = sharedPreferences.getBoolean("check_entity_value", false);
        isPerformsWithCode = sharedPreferences.getBoolean("performs_with_code", true);
        selectCardToSend = sharedPreferences.getBoolean("select_card_to_send", true);
        productSizes = sharedPreferences.getString("product_sizes", "P|M|G");
        modeDisplay = sharedPreferences.getString("display_mode_config", "clear");
        columnGrid = sharedPreferences.getString("display_column_qtd", "2");
        SimpleDateFormat sdF = new SimpleDateFormat("yyyyMMdd");
        Date date = new Date();
        // The transaction id is the eight digits of yyyyMMdd followed by sixteen random digits (i
        // runs 0 to 15 inclusive), 24 characters in all.
        String dateFormated = sdF.format(date).replace(" ", "");
        transactionIdSendRequest = dateFormated;
        Random random = new Random();
        for (int i = 0; i <= 15; i++) {
            int aleat = random.nextInt(10);
            transactionIdSendRequest += String.valueOf(aleat);
        }

        tvMajorEntity = (TextView) findViewById(R.id.tvMajorEntity);
        tvMajorEntity.setText(majorEntity+":");
        tvMinorEntity = (TextView) findViewById(R.id.tvMinorEntity);
        tvMinorEntity.setText(minorEntity+":");

        if (!hasCard) {
            rlCardInfo.setVisibility(RelativeLayout.GONE);
        }

        selectedItemsList = new ArrayList<ItemVO>();
        lvSelectedItems = (ListView) findViewById(R.id.lvSelectedItems);
        lvSelectedItems.setOnItemClickListener(this);

        // The adapter is backed by selectedItemsList itself, so items added to that list appear
        // once the adapter is notified.
        itemListAdpter = new ItemListAdapter<String>(getApplicationContext(), R.layout.add_items_list_layout, selectedItemsList);
        lvSelectedItems.setAdapter(itemListAdpter);

        db = new DatabaseHelper(this);
        // The entity dialog opens as soon as the screen is created, before any item can be added.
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
        // Only remarks marked as included add their price to the item.
        double remkarVOPrice = 0.0;
        for(RemarkVO remarkVO : itemVO.getRemarkList()) {
            if (remarkVO.isIncluded()) {
                remkarVOPrice = remkarVOPrice + remarkVO.getPrice();
            }
        }

        // Highest half price among selected items of the same fractional group, used only when the
        // criteria is not individual. Two halves priced 40.00 and 60.00 give 30.00, so each half
        // is charged 30.00 and the pair costs 60.00.
        double finalHalfPrice = 0.0;
        for (ItemVO itemVO_ : selectedItemsList) {
            if (itemVO_.getFractionalGroupId() == itemVO.getFractionalGroupId()) {
                if (!isCriteriaIndividual) {
                    // Quantities are compared exactly, so a half must be stored as 0.5, a third as
                    // 0.333 and a quarter as 0.25; any other value is priced by the plain price
                    // times quantity branch.
                    if (itemVO_.getQuantity() == 0.5) {
                        if ((itemVO_.getPrice()/2) > finalHalfPrice)
                            finalHalfPrice = itemVO_.getPrice()/2;
                    }
                }
            }
        }

        // Same search for thirds; the kept value is the price times 0.333333, so a third of a
        // 60.00 item counts as about 20.00.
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

        double finalPrice;
        // With individual criteria each fraction pays its own share plus its remarks, so half of a
        // 40.00 item is 20.00.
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
            // Whole items and any quantity that is not an exact fraction are priced as price times
            // quantity plus remarks.
            finalPrice = (itemVO.getPrice() * itemVO.getQuantity()) + remkarVOPrice + itemVO.getRemarkPrice();
        }

        return finalPrice;
    }

    /**
     * Recomputes the subtotal from every selected item and shows it on screen.
     */
    private void calculateTotalPrice() {
        // Reset before summing so repeated calls do not accumulate earlier totals.
        subtotal = 0.0;

        for(ItemVO itemVO : selectedItemsList){
            // An item is left out of the subtotal only when it depends on a combo and has no
            // positive price of its own; every item with a positive price is always counted.
            if ((itemVO.getPrice() > 0.0) || !itemVO.isDependencyCombo()) {
                subtotal = subtotal + calculateItemPrice(itemVO);
            }
        }

        setTvSubtotal(subtotal);
    }

    /**
     * Searchable group picker in a grid of text cells; the column count comes from the
     * display_column_qtd preference.
     */
    private void openGroupsListLayoutDialog() {
        // display_column_qtd must hold a numeric string, since Integer.parseInt throws on anything
        // else; its default is "2".
        Integer numColumn = Integer.parseInt(columnGrid);
        completeGroupList = db.findAllGroups();
        // The filter list starts as the full list, and the click handler reads positions from it,
        // so positions match what the grid shows before any search.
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
            dialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            dialog.show();

            final GridView grid = (GridView) dialog.findViewById(R.id.gvGrid);
            grid.setNumColumns(numColumn);

            // The dark display mode only changes the grid background to gray.
            if (modeDisplay.equalsIgnoreCase("dark")) {
                grid.setBackgroundColor(Color.GRAY);
            }
            groupAdapter = new GroupAdapter(completeGroupList);
            grid.setAdapter(groupAdapter);

            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // The position indexes the filtered list because that is the list the current
                    // adapter shows.
                    Group selectedGroup = listGroupsFilter.get(position);

                    List<String> initialLetterList = db.findAllItemInitialLetters(selectedGroup.getCode());
                    if ((initialLetterList == null) || (initialLetterList.size() == 0)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.label_dialog_noAvailableItem).replace("{0}", selectedGroup.getShortDescription()), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // The dialog closes only when the group has initial letters; otherwise it
                        // stays open behind the toast.
                        dialog.cancel();
                        openInitialLetterDialog(selectedGroup, initialLetterList);
                    }
                }
            });

            Button btBack = (Button) dialog.findViewById(R.id.btGenericLeft);
            // Without code entry the back button and its container are hidden; with it, back
            // returns to the code dialog.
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

            Button btCode = (Button) dialog.findViewById(R.id.btGenericRight);
            btCode.setText(R.string.label_button_cancel);
            btCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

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
                    // The filter is rebuilt from the full list on every keystroke, so deleting
                    // characters widens the result again.
                    listGroupsFilter = new ArrayList<Group>();
                    textlength = etsearch.getText().length();
                    for (int i = 0; i < completeGroupList.size(); i++) {
                        // Names shorter than the search text cannot contain it and are skipped;
                        // the match compares trimmed lower-case text.
                        if (textlength <= completeGroupList.get(i).getShortDescription().length()) {
                            Log.d("ertyyy", completeGroupList.get(i).getShortDescription().toLowerCase().trim());
                            if (completeGroupList.get(i).getShortDescription().toLowerCase().trim().contains(etsearch.getText().toString().toLowerCase().trim())) {
                                listGroupsFilter.add(completeGroupList.get(i));
                            }
                        }
                    }

                    // An empty search box restores the full group list.
                    if (textlength == 0) {
                        listGroupsFilter = completeGroupList;
                    }

                    // A new adapter is set on each change so the grid positions follow the new
                    // filter list.
                    groupAdapter = new GroupAdapter(listGroupsFilter);
                    grid.setAdapter(groupAdapter);
                    groupAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Group picker that shows one icon and name per group; it has no search box.
     */
    private void openGroupsGridLayoutDialog() {
        // This grid has no search box, so click positions always index the full group list.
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

            for (Group group : completeGroupList) {
                // Each group's icon is read from external storage as obvitia_mobile/icons/<group
                // code>.png.
                iconResourceList.add(Environment.getExternalStorageDirectory().getPath() + "/obvitia_mobile/icons/" + group.getCode()
                        + ".png");
                itemNameList.add(group.getShortDescription().trim());
                itemIdList.add(Integer.valueOf(group.getCode()));
            }

            final GridView grid = (GridView) dialog.findViewById(R.id.gvGrid);
            grid.setAdapter(new ImageAdapter(iconResourceList, itemNameList, itemIdList));

            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // No filtering happens here, so the position maps directly onto
                    // completeGroupList.
                    Group selectedGroup = completeGroupList.get(position);

                    List<String> initialLetterList = db.findAllItemInitialLetters(selectedGroup.getCode());
                    if ((initialLetterList == null) || (initialLetterList.size() == 0)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.label_dialog_noAvailableItem).replace("{0}", selectedGroup.getShortDescription()), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // As in the list layout, the dialog is cancelled only when there are
                        // initial letters to show.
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

            Button btCode = (Button) dialog.findViewById(R.id.btGenericRight);
            btCode.setText(R.string.label_button_cancel);
            btCode.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
        }
    }

    private void openInitialLetterDialog(Group group, List<String> initialLetterList) {
        // The enable_item_list preference chooses between the list layout and the grid layout for
        // items; both start with an empty search and the flag set to true.
        if (enableItemList) {
            openItemsListLayoutDialog(group, "", true);
        }
        else {
            openItemsGridLayoutDialog(group, "", true);
        }
    }
}
