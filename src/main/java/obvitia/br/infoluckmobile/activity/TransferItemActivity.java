/*
 * Lets the user choose a source card or table, load its ordered items from the server, select some
 * of them and move them to a destination card or table. Numpad dialogs fill the source and
 * destination fields. Confirming a source starts a background retrieve, and the Transfer button
 * starts a background transfer after a yes/no confirmation. Each background job sets result flags,
 * shows its toast on the UI thread and dismisses a progress dialog; onDismiss then reads those
 * flags to rebuild the list, the subtotal and the fields. Connection settings, the service rate
 * and the entity wording are read from shared preferences once, in onCreate.
 */
package obvitia.br.infoluckmobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import obvitia.br.infoluckmobile.R;
import obvitia.br.infoluckmobile.constants.ResponseCodeConstants;
import obvitia.br.infoluckmobile.util.JSONUtil;
import obvitia.br.infoluckmobile.vo.TransferItemVO;
import obvitia.br.infoluckmobile.widget.Numpad;
import obvitia.br.infoluckserver.service.GetAllProductsFromACard;
import obvitia.br.infoluckserver.service.TransferProduct;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own click, list-item and dialog-dismiss listener, so every button, the item
 * list and both progress dialogs report back to onClick, onItemClick and onDismiss.
 */
public class TransferItemActivity extends Activity implements
        OnClickListener, OnItemClickListener, OnDismissListener {

    private Button btAddFromCard, btAddToCard, btTransfer;

    private TextView tvFromCard, tvToCard, tvFromEntityCardDescription,
            tvToEntityCardDescription, tvNothingItem, tvSubtotal, tvServiceRate;

    private CheckBox cbAll, cbServiceRate;

    private LinearLayout llAll;

    private DecimalFormat decimalFormat;

    private ListView lvSelectedItems;

    /**
     * Items of the loaded source card. It is null until the first successful retrieve and is
     * replaced by each later one. It is also the backing list of itemListAdpter, so clearing it
     * empties the list view.
     */
    private List<TransferItemVO> selectedItemsList;

    private ItemListAdapter<String> itemListAdpter;

    private String serverPort, databaseUser, databasePassword, databaseName,
            serverIp, minorEntity;

    /**
     * The result flags are written by the worker threads, then read and reset in onDismiss.
     * hasCard instead holds the preference that switches between card wording and table wording,
     * and it is also passed to the server on transfer.
     */
    private boolean hasCard, successOnRetrieve = false,
            successOnTransfer = false, isUnavailableCard = false,
            isCardInUse = false, isCardNotOpened = false;

    /**
     * Multiplier applied to the subtotal while the service-rate box is checked.
     */
    private float serviceRate;

    private SharedPreferences sharedPreferences;

    /**
     * Sum of the prices of every loaded item, selected or not, recomputed on each successful
     * retrieve.
     */
    private double subtotal = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.transfer_items_layout);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        btAddFromCard = (Button) findViewById(R.id.btAddFromCard);
        btAddFromCard.setOnClickListener(this);

        btAddToCard = (Button) findViewById(R.id.btAddToCard);
        btAddToCard.setOnClickListener(this);

        btTransfer = (Button) findViewById(R.id.btTransfer);
        btTransfer.setOnClickListener(this);

        tvFromEntityCardDescription = (TextView) findViewById(R.id.tvFromEntityCardDescription);
        tvToEntityCardDescription = (TextView) findViewById(R.id.tvToEntityCardDescription);

        tvFromCard = (TextView) findViewById(R.id.tvFromCard);
        tvToCard = (TextView) findViewById(R.id.tvToCard);
        tvNothingItem = (TextView) findViewById(R.id.tvNothingItem);
        tvSubtotal = (TextView) findViewById(R.id.tvSubtotal);
        tvServiceRate = (TextView) findViewById(R.id.tvServiceRate);
        llAll = (LinearLayout) findViewById(R.id.llAll);
        llAll.setOnClickListener(this);
        cbServiceRate = (CheckBox) findViewById(R.id.cbServiceRate);
        cbServiceRate.setOnClickListener(this);

        /* Shared Preferences */
        sharedPreferences = getSharedPreferences(
                "obvitia_mobile_settings", MODE_PRIVATE);

        /* Service Rate */
        int serviceRatePref = sharedPreferences.getInt(
                "service_rate", 10);

        tvServiceRate.setText("+" + serviceRatePref + "%");

        // A stored rate of 10 becomes 10 * 0.01 + 1 = 1.10, so a subtotal of 20.00 shows as 22.00
        // when the box is checked.
        serviceRate = ((serviceRatePref * 0.01f) + 1);

        /* Decimal Format Initialization */
        decimalFormat = new DecimalFormat("R$ #0.00");

        /* Server Settings */
        serverIp = sharedPreferences.getString(
                "server_ip",
                "999.999.999.999");

        // These connection values are passed unchanged to every server request in this activity.
        serverPort = sharedPreferences.getString(
                "server_port",
                "5432");

        databaseName = sharedPreferences.getString(
                "database_name", "");

        databaseUser = sharedPreferences.getString(
                "database_user", "");

        databasePassword = sharedPreferences.getString(
                "database_password", "");

        hasCard = sharedPreferences.getBoolean(
                "has_card", false);

        minorEntity = sharedPreferences.getString(
                "minor_entity", "Cartão");

        tvFromEntityCardDescription.setText("Do(a) " + minorEntity + ":");
        tvToEntityCardDescription.setText("Para o(a) " + minorEntity + ":");

        // Without a card setup, the labels switch to table wording; every later message follows
        // the same hasCard split.
        if (!hasCard) {
            tvFromEntityCardDescription.setText("Da mesa:");
            tvToEntityCardDescription.setText("Para a mesa:");
            tvNothingItem.setText("Nenhuma mesa selecionada.");
        }
    }

    /**
     * Shows a numpad dialog for the source number. OK first copies the typed text into tvFromCard,
     * then rejects an empty entry or "0" and keeps the dialog open. Any other value starts the
     * item retrieve for that number and closes the dialog.
     */
    private void openAddFromCardDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.template_numpad_layout);
        dialog.setTitle("Do(a) " + minorEntity);
        dialog.setCancelable(true);
        dialog.show();

        final TextView tvValue = (TextView) dialog.findViewById(R.id.tvValue);
        tvValue.setText("");

        final Numpad np = (Numpad) dialog.findViewById(R.id.numpad);
        np.setTv(tvValue);

        final TextView description = (TextView) dialog
                .findViewById(R.id.tvDescription);

        if (hasCard) {
            description.setText(minorEntity + ":");
        } else {
            description.setText(getString(R.string.label_dialog_entity));
        }

        Button btBack = (Button) dialog.findViewById(R.id.btGenericLeft);
        btBack.setText(getString(R.string.label_button_cancel));

        Button btOk = (Button) dialog.findViewById(R.id.btOk);

        btBack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        btOk.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                tvFromCard.setText(tvValue.getText());

                if (!tvFromCard.getText().toString().equals("")) {
                    if (!tvFromCard.getText().toString().equals("0")) {
                    	// Parsed as a plain integer card id; the retrieve runs on its own thread,
                    	// so the dialog closes right away.
                    	getAllProductsFromACard(Integer.parseInt(tvFromCard
                                .getText().toString()));
                        dialog.cancel();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                "Por favor, digite um número diferente de \"0\".",
                                Toast.LENGTH_SHORT).show();
                        np.getTv().setText("");
                    }
                } else {
                    Toast.makeText(
                            getApplicationContext(),
                            "Por favor, digite o número do(a) " + minorEntity
                                    + ".", Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
    }

    /**
     * Same numpad dialog, for the destination. OK accepts whatever was typed, even an empty entry,
     * and closes; emptiness is checked only when Transfer is pressed. onDismiss also reopens this
     * dialog when the chosen destination is unavailable or already in use.
     */
    private void openAddToCardDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.template_numpad_layout);
        dialog.setTitle("Para o(a) " + minorEntity);
        dialog.setCancelable(true);
        dialog.show();

        final TextView tvValue = (TextView) dialog.findViewById(R.id.tvValue);
        tvValue.setText("");

        final Numpad np = (Numpad) dialog.findViewById(R.id.numpad);
        np.setTv(tvValue);

        final TextView description = (TextView) dialog
                .findViewById(R.id.tvDescription);

        if (hasCard) {
            description.setText(minorEntity + ":");
        } else {
            description.setText(getString(R.string.label_dialog_entity));
        }

        Button btBack = (Button) dialog.findViewById(R.id.btGenericLeft);
        btBack.setText(getString(R.string.label_button_cancel));

        Button btOk = (Button) dialog.findViewById(R.id.btOk);

        btBack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        btOk.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                tvToCard.setText(tvValue.getText());
                dialog.cancel();
            }
        });
    }

    /**
     * Fetches the items of cardId on a worker thread while an indeterminate progress dialog is
     * shown. The response is compared with the known response codes, and anything else is treated
     * as a JSON item list and stored in selectedItemsList.
     */
    private void getAllProductsFromACard(final int cardId) {
        final ProgressDialog dialog = ProgressDialog.show(this, "",
                getText(R.string.label_dialog_msgRetrievingProducts), true);

        // With the activity registered here, onDismiss runs once dismiss is called below, and by
        // then the flags for this request are already set.
        dialog.setOnDismissListener(this);

        final Thread backgroundThread = new Thread(new Runnable() {
            // These two flags belong to this Runnable alone, so onDismiss never sees them. After
            // such an error it falls through to its last branch, which clears both number fields.
            boolean isConnectionError = false, isServerError = false;

            public void run() {
                GetAllProductsFromACard getAllProductsFromACard = new GetAllProductsFromACard();
                String response = getAllProductsFromACard.processRequest(
                        serverIp, serverPort, databaseName, databaseUser,
                        databasePassword, cardId);

                if (response.equals(ResponseCodeConstants.CARD_NOT_OPENED)) {
                    isCardNotOpened = true;
                } else if (response.equals(ResponseCodeConstants.GENERIC_ERROR)) {
                    isServerError = true;
                } else if (response.equals(ResponseCodeConstants.CONNECTION_ERROR)) {
                    isConnectionError = true;
                } else {
                    // The new list replaces the field directly; the adapter is only rebound to it
                    // later, in onDismiss.
                    selectedItemsList = JSONUtil
                            .deserializeTransferItemList(response, cardId);

                    successOnRetrieve = true;
                }

                // Toasts and dismiss must run on the UI thread. dismiss comes first and triggers
                // onDismiss, which updates the screen while the toast appears.
                runOnUiThread(new Runnable() {
                    public void run() {
                        dialog.dismiss();

                        if (isCardNotOpened) {
                            if (hasCard) {
                                Toast.makeText(getApplicationContext(),
                                        "Nenhum item encontrado. Por favor, selecione outro(a) "
                                                + minorEntity + ".",
                                        Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(
                                        getApplicationContext(),
                                        "Esta mesa não possui pedido em aberto. Por favor, selecione outra mesa.",
                                        Toast.LENGTH_LONG).show();
                            }
                        } else if (isConnectionError) {
                            Toast.makeText(
                                    getApplicationContext(),
                                    "Não foi possível "
                                            + "conectar ao servidor. Verifique"
                                            + " as configurações de rede e "
                                            + "tente novamente.",
                                    Toast.LENGTH_LONG).show();
                        } else if (isServerError) {
                            Toast.makeText(
                                    getApplicationContext(),
                                    "Erro durante processamento da lista de produtos. Por favor, entre "
                                            + "em contato com o fornecedor do aplicativo.",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });

        backgroundThread.start();
    }

    /**
     * Sends the selected item ids from cardIdFrom to cardIdTo on a worker thread. Both ids are
     * parsed from the field text, and the item list is serialized to JSON before the call.
     */
    private void transferItems(final String cardIdFrom,
            final String cardIdTo, final List<Map<String, Integer>> itemList) {
        final ProgressDialog dialog = ProgressDialog.show(this, "",
                getText(R.string.label_dialog_msgTransferingProducts), true);

        // Same dismiss routing as the retrieve: onDismiss turns the flags set below into screen
        // changes.
        dialog.setOnDismissListener(this);

        final Thread backgroundThread = new Thread(new Runnable() {
            String response;
            boolean isConnectionError = false, isServerError = false;

            public void run() {
                String jsonString = JSONUtil.serializeObject(itemList);
                TransferProduct transferProduct = new TransferProduct();
                response = transferProduct.processRequest(serverIp, serverPort,
                        databaseName, databaseUser, databasePassword,
                        Integer.parseInt(cardIdFrom),
                        Integer.parseInt(cardIdTo), hasCard, jsonString);

                if (response.equals(ResponseCodeConstants.GENERIC_ERROR)) {
                    isServerError = true;
                } else if (response.equals(ResponseCodeConstants.CONNECTION_ERROR)) {
                    isConnectionError = true;
                } else if (response.equals(ResponseCodeConstants.UNAVAILABLE_CARD)) {
                    isUnavailableCard = true;
                } else if (response.contains(ResponseCodeConstants.CARD_IN_USE)) {
                    isCardInUse = true;
                } else {
                    // Any response that is not one of the codes above counts as success, and
                    // onDismiss then resets the whole screen.
                    successOnTransfer = true;
                }

                runOnUiThread(new Runnable() {
                    public void run() {
                        dialog.dismiss();

                        if (isConnectionError) {
                            Toast.makeText(
                                    getApplicationContext(),
                                    "Não foi possível "
                                            + "conectar ao servidor. Verifique "
                                            + "as configurações de rede e tente "
                                            + "novamente.", Toast.LENGTH_LONG)
                                    .show();
                        } else if (isServerError) {
                            Toast.makeText(
                                    getApplicationContext(),
                                    "Erro durante transferência do(s) produto(s). Por favor, entre em contato "
                                            + "com o fornecedor do aplicativo.",
                                    Toast.LENGTH_LONG).show();
                        } else if (isUnavailableCard) {
                            if (hasCard) {
                                Toast.makeText(
                                        getApplicationContext(),
                                        "Este(a) "
                                                + minorEntity
                                                + " não está disponível. Por favor, selecione "
                                                + "outro(a) " + minorEntity + ".",
                                        Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(
                                        getApplicationContext(),
                                        "Esta mesa não está disponível. Por favor, selecione "
                                                + "outra mesa.",
                                        Toast.LENGTH_LONG).show();
                            }
                        } else if (isCardInUse) {
                            // The split assumes at least one colon in the response, which the
                            // contains check above is taken to guarantee.
                            String entityId = response.split(":")[1];

                            Toast.makeText(
                                    getApplicationContext(),
                                    "Este(a) "
                                            + minorEntity
                                            + " já possui um ou mais pedidos em aberto associados á mesa \""
                                            + entityId + "\". Por favor "
                                            + "selecione outro(a) "
                                            + minorEntity
                                            + " para transferência.",
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    "Produto(s) transferido(s) com sucesso!",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });

        backgroundThread.start();
    }

    /**
     * Dispatches by view id for the three buttons, the select-all row and the service-rate
     * checkbox.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btAddFromCard:
            openAddFromCardDialog();
            break;

        case R.id.btAddToCard:
            openAddToCardDialog();
            break;

        case R.id.btTransfer:
            // A transfer needs both numbers. If they are identical, the destination is cleared and
            // the user must choose again.
            if ((tvFromCard.getText().length() != 0)
                    && (tvToCard.getText().length() != 0)) {
                if (tvFromCard.getText().toString()
                        .equals(tvToCard.getText().toString())) {
                    if (hasCard) {
                        Toast.makeText(
                                getApplicationContext(),
                                "Por favor, digite um número diferente para "
                                        + "o(a) " + minorEntity
                                        + " de destino.", Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Toast.makeText(
                                getApplicationContext(),
                                "Por favor, digite um número diferente para "
                                        + "a mesa de destino.",
                                Toast.LENGTH_LONG).show();
                    }

                    tvToCard.setText("");
                } else if (selectedItemsList != null) {
                    int totalCheckeds = 0;

                    final List<Map<String, Integer>> itemsList = new ArrayList<Map<String, Integer>>();

                    // Each selected item adds one map with the single key atendItemId. Selecting
                    // items with ids 5 and 9 sends two maps, and 0 selected items shows the toast
                    // below instead.
                    for (TransferItemVO itemVO : selectedItemsList) {
                        if (itemVO.isSelected()) {
                            totalCheckeds++;

                            Map<String, Integer> map = new HashMap<String, Integer>();
                            map.put("atendItemId", itemVO.getAtendItemId());

                            itemsList.add(map);
                        }
                    }

                    if (totalCheckeds > 0) {
                        final Dialog dialog = new Dialog(this);

                        String confirmationText;

                        if (hasCard) {
                            confirmationText = "Deseja transferir os "
                                    + "produtos selecionados do(a) "
                                    + minorEntity
                                    + " \""
                                    + tvFromCard.getText().toString()
                                    + "\" para o(a) "
                                    + minorEntity
                                    + " \""
                                    + tvToCard.getText().toString() + "\"?";
                        } else {
                            confirmationText = "Deseja transferir os "
                                    + "produtos selecionados da mesa \""
                                    + tvFromCard.getText().toString()
                                    + "\" para a mesa \""
                                    + tvToCard.getText().toString() + "\"?";
                        }

                        // openConfirmationDialog wires only the No button; the Yes action is
                        // attached here.
                        Button btYes = openConfirmationDialog(
                                dialog,
                                "Confirmação",
                                confirmationText);

                        btYes.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                dialog.cancel();
                                // The field texts are read again when Yes is tapped, so they are
                                // the values on screen at that moment.
                                transferItems(tvFromCard.getText().toString(),
                                        tvToCard.getText().toString(), itemsList);
                            }
                        });
                    } else {
                        Toast.makeText(
                                getApplicationContext(),
                                "Por favor, selecione pelo menos 1 produto "
                                        + "antes de continuar com a "
                                        + "transferência.", Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (hasCard) {
                Toast.makeText(
                        getApplicationContext(),
                        "Por favor, digite os números antes de "
                                + "continuar com a transferência.",
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(
                        getApplicationContext(),
                        "Por favor, digite o número das mesas antes de "
                                + "continuar com a transferência.",
                        Toast.LENGTH_LONG).show();
            }
            break;

        // Tapping the row toggles the all box and applies the new state to every item. There is no
        // break, so execution continues into the service-rate case and redraws the subtotal.
        case R.id.llAll:
            cbAll.setChecked(cbAll.isChecked() ? false : true);
            changeCheck(cbAll.isChecked());

        case R.id.cbServiceRate:
            // By the time this runs the checkbox has already changed state, so the subtotal is
            // redrawn with or without the rate to match.
            setTvSubtotal(subtotal);
            break;
        }
    }

    /**
     * Formats with the pattern "R$ #0.00" and swaps a dot separator for a comma. For example, 20.0
     * with the rate 1.10 checked becomes "R$ 22,00"; unchecked, it becomes "R$ 20,00".
     */
    private void setTvSubtotal(double subtotal) {
        if (cbServiceRate.isChecked()) {
            tvSubtotal.setText(decimalFormat.format(subtotal
                    * serviceRate).replace(".", ","));
        } else {
            tvSubtotal.setText(decimalFormat.format(subtotal).replace(".",
                    ","));
        }
    }

    /**
     * Toggles the tapped item and redraws the rows. Deselecting any item also unchecks the all
     * box, which is still null if no item list has been shown.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        TransferItemVO itemVO = selectedItemsList.get(position);
        itemVO.setSelected(itemVO.isSelected() ? false : true);

        if (!itemVO.isSelected()) {
            if (cbAll != null) {
                cbAll.setChecked(false);
            }
        }

        itemListAdpter.notifyDataSetChanged();
    }

    /**
     * One handler serves both progress dialogs. The first flag found set, in the order below,
     * decides the action and is then reset, so each result is handled once.
     */
    public void onDismiss(DialogInterface dialog) {
        if (successOnRetrieve) {
            tvNothingItem.setVisibility(View.GONE);

            // The list view and a new adapter are bound on every successful retrieve, so the
            // adapter always wraps the current selectedItemsList.
            lvSelectedItems = (ListView) findViewById(R.id.lvSelectedItems);
            lvSelectedItems.setOnItemClickListener(this);

            itemListAdpter = new ItemListAdapter<String>(
                    getApplicationContext(),
                    R.layout.transfer_items_list_layout, selectedItemsList);

            lvSelectedItems.setAdapter(itemListAdpter);

            subtotal = 0;

            // Adds every price, whether selected or not: prices 12.50 and 7.50 give 20.00.
            for (TransferItemVO itemVO : selectedItemsList) {
                subtotal += itemVO.getPrice();
            }

            setTvSubtotal(subtotal);

            if (selectedItemsList.size() > 0) {
                llAll.setVisibility(View.VISIBLE);

                // cbAll is first assigned here, and only when at least one item was loaded; the
                // other branches check it for null.
                cbAll = (CheckBox) llAll.findViewById(R.id.cbAll);

                cbAll.setChecked(false);
            }

            successOnRetrieve = false;
        } else if (successOnTransfer) {
            // Clearing the list also empties the adapter that shares it, and the refresh below
            // redraws the empty list.
            selectedItemsList.clear();
            cbAll.setChecked(false);
            tvFromCard.setText("");
            tvToCard.setText("");
            successOnTransfer = false;
            itemListAdpter.notifyDataSetChanged();
            llAll.setVisibility(View.GONE);
            tvNothingItem.setVisibility(View.VISIBLE);
            // Only the displayed text is set to zero here; the subtotal field is recomputed on the
            // next retrieve.
            setTvSubtotal(0);
            cbServiceRate.setChecked(false);
        } else if (isUnavailableCard) {
            // An unavailable destination clears the field and asks for a new number right away.
            tvToCard.setText("");
            isUnavailableCard = false;
            openAddToCardDialog();
        } else if (isCardInUse) {
            // A destination already in use is handled the same way: the field is cleared and the
            // destination dialog reopens.
            tvToCard.setText("");
            isCardInUse = false;
            openAddToCardDialog();
        } else if (isCardNotOpened) {
            tvNothingItem.setVisibility(View.VISIBLE);
            tvFromCard.setText("");
            isCardNotOpened = false;

            // The list and the all box may not exist yet if no retrieve has succeeded before.
            if (selectedItemsList != null) {
                selectedItemsList.clear();
                itemListAdpter.notifyDataSetChanged();
            }

            if (cbAll != null) {
                cbAll.setChecked(false);
                llAll.setVisibility(View.GONE);
            }
        } else {
            // Reached after connection or server errors, whose flags stay local to the worker
            // runnables, so both numbers are cleared.
            tvFromCard.setText("");
            tvToCard.setText("");
        }
    }

    /**
     * Sets every loaded item to the given state and asks the adapter to redraw the rows.
     */
    private void changeCheck(boolean checked) {
        for (TransferItemVO itemVO : selectedItemsList) {
            itemVO.setSelected(checked);
            itemListAdpter.notifyDataSetChanged();
        }
    }

    /**
     * Fills the given dialog with a yes/no layout and shows it. No cancels the dialog, and the Yes
     * button is returned without a listener, so the caller decides what confirming does.
     */
    private Button openConfirmationDialog(final Dialog dialog, String title,
            String description) {
        dialog.setContentView(R.layout.simple_confirmation_dialog_layout);
        dialog.setTitle(title);
        dialog.setCancelable(true);
        dialog.show();

        TextView tvDescription = (TextView) dialog
                .findViewById(R.id.tvDescription);
        tvDescription.setText(description);

        Button btNo = (Button) dialog.findViewById(R.id.btGenericRight);
        btNo.setText(R.string.label_button_no);

        btNo.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        Button btYes = (Button) dialog.findViewById(R.id.btGenericLeft);
        btYes.setText(R.string.label_button_yes);

        return btYes;
    }

    /**
     * Draws each item as a row with its short description, formatted price and a checkbox that
     * shows its selected state.
     */
    private class ItemListAdapter<T> extends ArrayAdapter<TransferItemVO> {

        private TextView tvDescription, tvPrice;
        private CheckBox cbIsSelected;

        /**
         * Layout resource inflated for each new row.
         */
        private int textViewResourceId;

        public ItemListAdapter(Context context, int textViewResourceId,
                List<TransferItemVO> itemList) {
            super(context, textViewResourceId, itemList);

            this.textViewResourceId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TransferItemVO item = this.getItem(position);
            LinearLayout rowView;
            LayoutInflater inflater;

            // A recycled row is reused as it is. A new row is a LinearLayout with the row layout
            // inflated into it, which is why convertView can be cast back to LinearLayout.
            if (convertView == null) {
                rowView = new LinearLayout(getContext());
                inflater = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(textViewResourceId, rowView, true);
            } else {
                rowView = (LinearLayout) convertView;
            }

            // Every view is bound again on each call, so a recycled row never keeps the previous
            // item's text or check state.
            tvDescription = (TextView) rowView.findViewById(R.id.tvDescription);
            tvDescription.setText(item.getShortDescription());
            
            tvPrice = (TextView) rowView.findViewById(R.id.tvPrice);
            // Uses the same format and comma swap as the subtotal, e.g. 7.5 shows as "R$ 7,50".
            tvPrice.setText(decimalFormat.format(item.getPrice()).replace(".",
                    ","));

            cbIsSelected = (CheckBox) rowView.findViewById(R.id.cbIsSelected);
            cbIsSelected.setChecked(item.isSelected());

            return rowView;
        }
    }
}
