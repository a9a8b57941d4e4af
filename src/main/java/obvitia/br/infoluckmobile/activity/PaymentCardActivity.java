/*
 * Takes payment for a set of selected cards against their combined debit, then sends the whole
 * payment to the server. onCreate reads the payment conditions and selected cards from the intent
 * extras, adds up the card totals into debitTotal, and prepares JSON lists of card and attendance
 * ids. Tapping a condition opens receivePayment, which builds the shared paymentVO. Credit
 * conditions first ask for an installment count, transaction_xpay conditions go through an
 * external app via startActivityForResult, and both paths end in insertPayment, which records the
 * entry on a worker thread before refreshPayment recomputes the totals. When nothing remains owed,
 * confirmation asks for a CPF/CNPJ and calls sendPayment, while the details dialog lists entries
 * that deletePayment can remove.
 */
package obvitia.br.infoluckmobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import obvitia.br.infoluckmobile.R;
import obvitia.br.infoluckmobile.constants.ResponseCodeConstants;
import obvitia.br.infoluckmobile.util.JSONUtil;
import obvitia.br.infoluckmobile.util.ValidateCpfCnpj;
import obvitia.br.infoluckmobile.vo.AtendIdVO;
import obvitia.br.infoluckmobile.vo.CardIdVO;
import obvitia.br.infoluckmobile.vo.ConditionPaymentVO;
import obvitia.br.infoluckmobile.vo.OfficerVO;
import obvitia.br.infoluckmobile.vo.PayCardVO;
import obvitia.br.infoluckmobile.vo.PaymentVO;
import obvitia.br.infoluckserver.service.DeletePayment;
import obvitia.br.infoluckserver.service.GetCardPayFromAEntity;
import obvitia.br.infoluckserver.service.InsertPayment;
import obvitia.br.infoluckserver.service.SendPayment;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Handles its three buttons through onClick. Every total and list below is read and written on the
 * UI thread; worker threads only return their results through runOnUiThread.
 */
public class PaymentCardActivity extends Activity implements View.OnClickListener{

    Button btConfirmPayment, btDetailsPayment, btBackCardPay;
    TextView tvUserPayment, tvDebitTotal, tvPayReceived, tvPayRemaining,tvPaymentRemainigChange ,tvLabelPayment;
    String controlActivity, atendIdGson,cardIdGson;
    private OfficerVO officerVO;
    private SimpleDateFormat simpleDateFormat;
    /**
     * Uses the default locale's decimal separator, so 12.5 may print as "12,50". For this reason
     * values placed in input fields are converted back to a dot before Double.parseDouble reads
     * them.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#0.00");
    /**
     * Entries are added only by insertPayment and removed on a failed insert or by deletePayment.
     * PaymentAdapter keeps a reference to this same list instance, so the list is changed in place
     * and never reassigned.
     */
    private List<PaymentVO> listPayments = new ArrayList<>();
    /**
     * payRemaining is debitTotal minus payReceived, rounded to two places. A negative value means
     * change is owed and is shown as TROCO.
     */
    double debitTotal, payReceived, payRemaining;
    private SharedPreferences sharedPreferences;
    /**
     * The connection settings come from shared preferences in onCreate and are passed to every
     * server request. idEntity comes from the "majorEntity" extra, and cpfCnpj is set by the
     * CPF/CNPJ dialog.
     */
    private String  serverIp, serverPort, databaseName, databaseUser, databasePassword, majorEntity, minorEntity, idEntity,cpfCnpj;
    /**
     * When true, the header label leaves out the minor entity and the list of card ids.
     */
    boolean enableOnlyCommand;
    /**
     * Holds one entry per selected card, filled in onCreate and serialized once into atendIdGson
     * and cardIdGson.
     */
    List<AtendIdVO> listAtend = new ArrayList<>();
    List<CardIdVO>  listCard = new ArrayList<>();
    /**
     * The payment entry currently being built. receivePayment creates it, openQtyPaymentCreditCard
     * adds installments, and validatePayment and insertPayment read it. A new selection replaces
     * it, so only one entry is in progress at a time.
     */
    private PaymentVO paymentVO;


    /**
     * Pads to ten integer digits and two decimals so validatePayment can strip the separators into
     * a fixed-width cents string: 25.5 gives "0000000025.50" or "0000000025,50", and both become
     * "000000002550".
     */
    private DecimalFormat formatValueCard = new DecimalFormat("0000000000.00");


    /**
     * Identifies the external payment result in onActivityResult. openSelectCardPayment uses a
     * separate request code.
     */
    private final int REQUEST_CODE = 1001;
    /**
     * Keys read from the external app's result intent. ARG_AMOUNT and ARG_INSTALLMENTS are also
     * used as keys in the request bundle.
     */
    private final String ARG_RESULT = "result";
    private final String ARG_RESULT_DETAILS = "resultDetails";
    private final String ARG_AMOUNT = "amount";
    private final String ARG_TYPE = "type";
    private final String ARG_INPUT_TYPE = "inputType";
    private final String ARG_INSTALLMENTS = "installments";
    private final String ARG_NSU = "nsu";
    private final String ARG_BRAND = "brand";
    private final String ARG_CVNUMBER = "cvNumber";
    private final String ARG_CALLERID = "callerid";
    /**
     * A new adapter is created each time removePayment opens the list dialog. deletePayment calls
     * notifyDataSetChanged on it, and deletePayment is reached only from that dialog's rows.
     */
    PaymentAdapter adapter;





    /**
     * Supplies the grid cells and the row descriptions in PaymentAdapter. A grid position indexes
     * this list directly.
     */
    private List<ConditionPaymentVO> listConditionsPayment;
    /**
     * Parsed from the "payCardSelected" extra and replaced by openRequestCardPayment when that
     * runs.
     */
    private List<PayCardVO> listCardPay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_card_payment);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The launching intent must carry extras. If it carries none, getExtras returns null and
        // the getString calls below throw.
        Bundle bundle = getIntent().getExtras();
        String gsonList = bundle.getString("listConditionsPayment");
        officerVO = (OfficerVO) bundle.getSerializable("USER");

        String payCardSelected = bundle.getString("payCardSelected");

        // May be null. The header label then shows "0" in its place.
        this.idEntity = bundle.getString("majorEntity");
        listConditionsPayment = JSONUtil.deserializeConditionPaymentList(gsonList);

        controlActivity = bundle.getString("activity");
        listCardPay = JSONUtil.deserializePayCardList(payCardSelected);

        tvDebitTotal = (TextView) findViewById(R.id.tvDebitTotal);
        tvPayReceived = (TextView) findViewById(R.id.tvPayReceived);
        tvPayRemaining = (TextView) findViewById(R.id.tvPayRemaining);
        tvUserPayment = (TextView) findViewById(R.id.tvUserPayment);
        tvPaymentRemainigChange = (TextView) findViewById(R.id.tvPaymentRemainigChange);
        tvLabelPayment = (TextView) findViewById(R.id.tvLbCardPay);
        // refreshPayment switches this label to TROCO whenever the remaining amount goes negative.
        tvPaymentRemainigChange.setText("RESTANTE");


        debitTotal = 0;
        String cards = "";
        // Produces a day-month-year-hour-minute-second digit string that validatePayment sends as
        // callerId.
        this.simpleDateFormat = new SimpleDateFormat("ddMMyyyyHHmmss");

        // Each card total is rounded half-even to two places before it is summed. For example,
        // 12.346 and 7.5 become 12.35 and 7.50, so debitTotal is 19.85.
        for (PayCardVO p : listCardPay) {

            BigDecimal totalPriceFormatted = new BigDecimal(p.getTotalPrice()).setScale(2, BigDecimal.ROUND_HALF_EVEN);
            debitTotal += totalPriceFormatted.doubleValue();

            // Builds a comma-separated id list for the label: cards 7 and 9 give "7, 9".
            if (cards.equalsIgnoreCase("")){
                cards  = String.valueOf(p.getIdCard());

            }else{
                cards = cards + ", "+ String.valueOf(p.getIdCard());
            }
            CardIdVO c = new CardIdVO();
            c.setId_cartao(p.getIdCard());
            listCard.add(c);

            AtendIdVO a = new AtendIdVO();
            a.setId_atend(p.getAtendId());
            listAtend.add(a);
        }
        // Serialized once here and reused unchanged by insertPayment and sendPayment.
        atendIdGson =  new Gson().toJson(listAtend);
        cardIdGson  =  new Gson().toJson(listCard);

        // Nothing has been received yet, so the remaining amount starts equal to the total.
        payRemaining = debitTotal;
        payReceived = 0;

        tvDebitTotal.setText(decimalFormat.format(debitTotal));
        tvPayRemaining.setText(decimalFormat.format(payRemaining));
        // Shows a plain "0" until the first refreshPayment formats the value.
        tvPayReceived.setText("0");

        btDetailsPayment = (Button) findViewById(R.id.btDetailsPayment);
        btDetailsPayment.setOnClickListener(this);
        btBackCardPay = (Button) findViewById(R.id.btBackCardPay);
        btBackCardPay.setOnClickListener(this);
        btConfirmPayment = (Button) findViewById(R.id.btConfirmPayment);
        btConfirmPayment.setOnClickListener(this);
        tvUserPayment.setText(officerVO.getName());



        // Any key that is missing from the settings file falls back to the default given in its
        // getString call.
        this.sharedPreferences = getSharedPreferences("obvitia_mobile_settings", Context.MODE_PRIVATE);

        this.serverIp = sharedPreferences.getString("server_ip", "999.999.999.999");
        this.serverPort = sharedPreferences.getString("server_port", "5432");
        this.databaseName = sharedPreferences.getString("database_name", "");
        this.databaseUser = sharedPreferences.getString("database_user", "");
        this.databasePassword = sharedPreferences.getString("database_password", "");
        this.majorEntity = sharedPreferences.getString("major_entity", "Mesa");
        this.minorEntity = sharedPreferences.getString("minor_entity", "Cartão");
        this.enableOnlyCommand = sharedPreferences.getBoolean("enable_only_command", false);
        String lbIdEntity;
        if (idEntity == null) {
            lbIdEntity = "0";
        }else{
            lbIdEntity = idEntity;
        }
        // With the defaults, entity "12" and cards "7, 9", the label reads "PAGTO : Mesa 12 Cartão
        // 7, 9".
        if (!enableOnlyCommand) {
            tvLabelPayment.setText("PAGTO : " + majorEntity + " " + lbIdEntity + " " + minorEntity + " " + cards);
        }else {
            tvLabelPayment.setText("PAGTO : " + majorEntity + " " + lbIdEntity);
        }

        final GridView gridView = (GridView) findViewById(R.id.gridViewPayment);
        gridView.setAdapter(new ConditionPayment(listConditionsPayment));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // New entries are accepted only while something is still owed. Once payRemaining
                // is zero or negative, a tap shows a toast instead.
                if (PaymentCardActivity.this.payRemaining > 0) {

                    ConditionPaymentVO selectConditionPayment = listConditionsPayment.get(position);
                    receivePayment(selectConditionPayment);

                }else {

                    Toast.makeText(PaymentCardActivity.this.getApplicationContext(), "Pagamento total já informado. "
                            , Toast.LENGTH_SHORT).show();
                }

            }
        });
    }


    /**
     * Dispatches by view id for the three buttons registered in onCreate.
     */
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btConfirmPayment:
                confirmPayment();
                break;
            case R.id.btDetailsPayment:
                // The removal list opens only after at least one amount has been received.
                if (payReceived > 0) {
                    removePayment();
                }else {
                    Toast.makeText(PaymentCardActivity.this.getApplicationContext(), " Nenhum pagamento informado. ", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btBackCardPay:
                // Returns to CheckItemsActivity and finishes this activity, which discards
                // listPayments and the totals held in memory.
                Intent intent = new Intent(this, CheckItemsActivity.class);
                startActivity(intent);
                finish();
                break;

        }
    }

    /**
     * The checks run in order. Any amount still owed blocks confirmation, and a zero debitTotal
     * blocks it too, which happens after a successful sendPayment zeroes it. Otherwise the
     * CPF/CNPJ dialog opens, and that dialog triggers the send.
     */
    public void confirmPayment() {

        if (payRemaining > 0) {

            Toast.makeText(PaymentCardActivity.this.getApplicationContext(), " Contém valor pendente para pagamento. ", Toast.LENGTH_SHORT).show();
        }else if (debitTotal == 0) {

            Toast.makeText(PaymentCardActivity.this.getApplicationContext(), " Nenhum valor pendente para pagamento. ", Toast.LENGTH_SHORT).show();
        }else {
            insertCpfCnpj();

        }

    }


    /**
     * Sends the card ids, attendance ids, officer id, CPF/CNPJ and serialized entries in one
     * request on a worker thread. A null response counts as success and zeroes all three totals.
     * Any non-null response text is shown to the user as the message.
     */
    public void sendPayment(String cardIdGson,String atendIdGson, String paymentGson,String cpfCnpj) {

        final ProgressDialog dialog = ProgressDialog.show(this, "", "Processando pagamento...", true);

        Thread backgroundThread = new Thread(new Runnable() {
            String response;
            boolean isConnectionError = false;
            boolean isServerError = false;
            boolean isUnavailableEntity = false;

            public void run() {

                SendPayment sendPay = new SendPayment();

                // Runs on the worker thread, so the UI stays live while the progress dialog is
                // shown.
                this.response = sendPay.processRequest(PaymentCardActivity.this.serverIp, PaymentCardActivity.this.serverPort, PaymentCardActivity.this.databaseName, PaymentCardActivity.this.databaseUser, PaymentCardActivity.this.databasePassword, cardIdGson,atendIdGson,
                        PaymentCardActivity.this.officerVO.getId(),cpfCnpj, paymentGson);

                if (this.response != null ) {

                    this.isServerError = true;
                } else if (ResponseCodeConstants.GENERIC_ERROR.equals(response)) {

                    this.isConnectionError = true;
                }

                // Views and toasts may only be touched on the UI thread, so the outcome is applied
                // here.
                runOnUiThread(new Runnable() {

                    public void run() {

                        dialog.dismiss();

                        if (isConnectionError) {
                            Toast.makeText(PaymentCardActivity.this.getApplicationContext(), "Não foi possível conectar ao servidor. Verifique as configurações de rede e tente novamente.", Toast.LENGTH_LONG).show();
                        } else if (isServerError) {
                            Toast.makeText(PaymentCardActivity.this.getApplicationContext(), response, Toast.LENGTH_LONG).show();
                        } else if (isUnavailableEntity) {
                            Toast.makeText(PaymentCardActivity.this.getApplicationContext(), "Não foi encontrado valores pendentes para esse cartão", Toast.LENGTH_LONG).show();
                        } else {

                                Toast.makeText(PaymentCardActivity.this.getApplicationContext(), "Pagamento realizado com sucesso . ", Toast.LENGTH_LONG).show();
                                // Zeroing the totals makes later grid taps and further
                                // confirmations show toasts instead of acting.
                                payReceived = 0;
                                payRemaining = 0;
                                debitTotal = 0;
                                tvDebitTotal.setText(decimalFormat.format(debitTotal));
                                tvPayRemaining.setText(decimalFormat.format(payRemaining));
                                tvPayReceived.setText(decimalFormat.format(payReceived));


                        }
                    }
                });
            }
        });
        backgroundThread.start();
    }


    /**
     * Supplies one grid cell per payment condition. getItem and getItemId return placeholders, so
     * the grid click listener indexes listConditionsPayment by position instead.
     */
    private class ConditionPayment extends BaseAdapter {

        private List<ConditionPaymentVO> listConditionsPayment;

        public ConditionPayment(List<ConditionPaymentVO> listConditionsPayment) {

            this.listConditionsPayment = listConditionsPayment;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses a recycled cell when one is offered and inflates a new one only otherwise.
            if (convertView == null) {

                view = getLayoutInflater().inflate(R.layout.grid_layout_payment_card, null);
            }

            TextView tv = (TextView) view.findViewById(R.id.labelSelectConditionPayment);
            // Removes each run of two spaces, so a padded description such as "DINHEIRO    "
            // displays as "DINHEIRO".
            tv.setText(listConditionsPayment.get(position).getDescription_payment().replace("  ", ""));
            return view;
        }

        public int getCount() {

            return listConditionsPayment.size();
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

    /**
     * Asks for an optional CPF/CNPJ. On acceptable input it serializes listPayments and calls
     * sendPayment; cancelling sends nothing.
     */
    private void insertCpfCnpj() {

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.activity_card_payment_insert_cpfcnpj);
        dialog.setTitle(R.string.label_dialog_activy_card_payment_insertCpfCnpj);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

        final EditText edCpfCnpj = (EditText) dialog.findViewById(R.id.etCpfCnpj);
        // The prefilled "*" is selected so that typing replaces it. Leaving it unchanged is
        // accepted as "no document".
        edCpfCnpj.setText("*");
        edCpfCnpj.selectAll();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the keyboard open. Each button hides it again before closing the dialog.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        Button btOk= (Button) dialog.findViewById(R.id.btConfirmCpfCnpj);
        Button btBack  = (Button) dialog.findViewById(R.id.btBackInsertCpfCnpj);
        btBack.setOnClickListener(new View.OnClickListener() { //Botao de cancelar
            public void onClick(View v) {

                // Cancelling clears any earlier value, and no request is sent.
                cpfCnpj = "";
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                dialog.cancel();
            }
        });

        btOk.setOnClickListener(new View.OnClickListener() { //Botao ok
            public void onClick(View v) {
                boolean cpfCnpjValidate = false;
                String cpfcnpj = edCpfCnpj.getText().toString();


                // Empty text or "*" skips validation and is passed on unchanged as cpfCnpj.
                if (cpfcnpj.equalsIgnoreCase("") || (cpfcnpj == null) || cpfcnpj.isEmpty() || cpfcnpj.equalsIgnoreCase("*")){
                    cpfCnpj = cpfcnpj;
                    cpfCnpjValidate = true;

                } else {

                    // Input length alone selects the check: 11 characters go to the CPF validator
                    // and 14 to the CNPJ validator. Any other length leaves cpfCnpjValidate false
                    // and shows the toast.
                    if (cpfcnpj.length() == 11 ) {

                        cpfCnpjValidate = ValidateCpfCnpj.isValidCPF(cpfcnpj);

                    } else if (cpfcnpj.length() == 14) {

                        cpfCnpjValidate = ValidateCpfCnpj.isValidCNPJ(cpfcnpj);

                    }
                    // Stored whatever the result, but only sent when the check passed.
                    cpfCnpj = cpfcnpj;
                }

                if (cpfCnpjValidate){

                    dialog.cancel();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    // Serializes every entry inserted so far, including valor_baixado values
                    // adjusted by refreshPayment.
                    final String paymentGson = new Gson().toJson(listPayments);
                    sendPayment(cardIdGson,atendIdGson, paymentGson,cpfCnpj);

                }else{
                        Toast.makeText(PaymentCardActivity.this.getApplicationContext(), "Informe um CPF ou CNPJ válido .", Toast.LENGTH_LONG).show();

                }

            }
        });

    }
    /**
     * Opens the amount dialog for the chosen condition and turns the entered amount into
     * paymentVO. Credit conditions then go to the installment dialog, and all others go straight
     * to validatePayment.
     */
    private void receivePayment(final ConditionPaymentVO selectConditionPayment) {

        final Dialog dialog = new Dialog(this);

        dialog.setContentView(R.layout.activity_card_payment_insert_pay);

        dialog.setTitle(R.string.label_dialog_activy_card_payment);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

        final EditText inputPay = (EditText) dialog.findViewById(R.id.tvPaid);

        TextView tvConditionPaymentSelected = (TextView) dialog.findViewById(R.id.tvConditionPaymentSelected);
        TextView tvPaymentRemainingSelected = (TextView) dialog.findViewById(R.id.tvPaymentRemainingSelected);

        tvConditionPaymentSelected.setText(selectConditionPayment.getDescription_payment());

        tvPaymentRemainingSelected.setText(decimalFormat.format(payRemaining));

        // Prefills the remaining amount with a dot separator: in a comma locale, "19,85" becomes
        // "19.85".
        inputPay.setText(decimalFormat.format(payRemaining).replace(",", "."));
        inputPay.selectAll();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        Button btOk = (Button) dialog.findViewById(R.id.btConfirmPay);
        Button btBack = (Button) dialog.findViewById(R.id.btBackPayInsert);
        btBack.setText("CANCELAR");
        btBack.setOnClickListener(new View.OnClickListener() { //Botao de cancelar receber
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                dialog.cancel();
            }
        });

        btOk.setOnClickListener(new View.OnClickListener() { //Botao ok
            public void onClick(View v) {
                String amountPaid = inputPay.getText().toString();
                // Empty input is rejected with a toast and the dialog stays open.
                if ((amountPaid == null) || (amountPaid.length() == 0)) {
                    Toast.makeText(PaymentCardActivity.this.getApplicationContext(), "Por favor, entre com um valor de pagamento maior que zero.", Toast.LENGTH_LONG).show();

                } else {

                    // A comma typed as the decimal separator is converted to a dot first. Text
                    // that still is not a number makes parseDouble throw NumberFormatException.
                    double pay = Double.parseDouble(amountPaid.replace(",", "."));

                    // Paying more than is owed is allowed only for a condition whose natureza is
                    // 5. In that case valor_baixado is capped at the remaining amount. For
                    // example, with 19.85 owed and 50 entered, recebido is 50 and baixado is
                    // 19.85, so refreshPayment shows TROCO 30,15.
                    if ((pay <= PaymentCardActivity.this.payRemaining) || (selectConditionPayment.getNatureza() == 5)) {

                        paymentVO = new PaymentVO();
                        paymentVO.setId_pagto(selectConditionPayment.getId_payment());
                        paymentVO.setTransaction_xpay(selectConditionPayment.isTransaction_xpay());
                        paymentVO.setValor_recebido(pay);
                        paymentVO.setPaymentType(selectConditionPayment.getPaymentType());
                        paymentVO.setCreditType(selectConditionPayment.getCreditType());

                        if (pay <= payRemaining) {

                            paymentVO.setValor_baixado(pay);
                        } else {

                            paymentVO.setValor_baixado( payRemaining);
                        }

                        // Expects a non-null payment type. "credit" collects installments before
                        // validation, and any other type validates immediately.
                        if (paymentVO.getPaymentType().equalsIgnoreCase("credit")){
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                            dialog.cancel();
                            openQtyPaymentCreditCard();
                          } else {

                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                            validatePayment();
                            dialog.cancel();
                        }
                    } else {

                        Toast.makeText(PaymentCardActivity.this.getApplicationContext(), "Valor informado maior que débito do cliente, aceito valor de troco apenas em dinheiro. ", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Reuses the password dialog layout, with its tvPassword field serving as a numeric
     * installment-count input. A positive count is stored on paymentVO and validatePayment runs.
     */
    private void openQtyPaymentCreditCard() {

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.settings_password_dialog_layout);
        dialog.setTitle(R.string.label_layout_payment);
        dialog.setCancelable(true);
        dialog.show();

        android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams();

        final android.view.Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        final TextView tvPassword = (TextView) dialog.findViewById(R.id.tvPassword);
        tvPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        Button btOk = (Button) dialog.findViewById(R.id.btOk);
        btOk.setOnClickListener(new View.OnClickListener() { //Botao de valida  qtd de parcelas
            public void onClick(View v) {

                // Empty input is rejected. Non-empty input is parsed as an int, so a number too
                // large for int throws NumberFormatException, and zero is rejected by the next
                // check.
                if (tvPassword.getText().toString().isEmpty()) {

                    Toast.makeText(PaymentCardActivity.this.getApplicationContext(), "Informe a quantidade de Parcelas válida, para parcelamento no cartão ", Toast.LENGTH_LONG).show();
                    tvPassword.setText("");
                } else {

                    Integer qty = Integer.parseInt(tvPassword.getText().toString());
                    if (qty > 0) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);

                        // Stored as text, for example 3 becomes "3". validatePayment forwards it
                        // only when it is not "1".
                        paymentVO.setInstallments(qty.toString());
                        dialog.cancel();
                        validatePayment();
                    } else {

                        Toast.makeText(PaymentCardActivity.this.getApplicationContext(), "Informe a quantidade de Parcelas válida, para parcelamento no cartão", Toast.LENGTH_LONG).show();
                        tvPassword.setText("");
                    }
                }
            }
        });

        Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
        btCancel.setOnClickListener(new View.OnClickListener() { //Botao de cancelar qtd de parcelas
            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(tvPassword.getWindowToken(), 0);
                dialog.cancel();
            }
        });
    }

    /**
     * Entries flagged transaction_xpay are sent to an external payment app, and insertPayment runs
     * only after that app reports success in onActivityResult. Every other entry is inserted
     * directly.
     */
    private void validatePayment() {

        if (paymentVO.isTransaction_xpay()) {
            Bundle bundle = new Bundle();

            // Sends the received amount as a twelve-digit cents string built by formatValueCard.
            bundle.putString(ARG_AMOUNT, formatValueCard.format(paymentVO.getValor_recebido()).replace(",", "").replace(".", ""));
            bundle.putString("currencyPosition", "CURRENCY_AFTER_AMOUNT");
            bundle.putString("currencyCode","986");
            bundle.putString("paymentType", paymentVO.getPaymentType());
            // Stamps the request with the current time in the format set in onCreate.
            bundle.putString("callerId", simpleDateFormat.format(new Date()));

            // A null payment type or a null installments value throws here. The exception is
            // caught and logged, and the intent is still sent without the optional keys.
            try {

                if (!paymentVO.getPaymentType().isEmpty()) {
                    // Adds creditType and installments only for credit paid in more than one
                    // installment. The && stops before getInstallments for non-credit entries,
                    // which never have installments set.
                    if ((paymentVO.getPaymentType().equalsIgnoreCase("credit")) && !paymentVO.getInstallments().equalsIgnoreCase("1")) {
                        bundle.putString("creditType", paymentVO.getCreditType());
                        bundle.putString(ARG_INSTALLMENTS, paymentVO.getInstallments());
                    }
                }
            }
            catch (Exception e){
                Log.i("PaymentCard PaymentType", "Campo null");
            }
                // An implicit intent on a custom URI scheme. If no installed app handles it,
                // startActivityForResult throws ActivityNotFoundException.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("getnet://pagamento/v3/payment"));

                intent.putExtras(bundle);

                startActivityForResult(intent, REQUEST_CODE);


        }else{
            insertPayment();
        }
    }

    /**
     * Acts only on RESULT_OK for REQUEST_CODE. A cancelled or foreign result does nothing, and
     * paymentVO is then never added to listPayments.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK == resultCode && REQUEST_CODE == requestCode) {
            String result = data.getStringExtra(ARG_RESULT);
            String resultDetails = data.getStringExtra(ARG_RESULT_DETAILS);
            String amount = data.getStringExtra(ARG_AMOUNT);
            String type = data.getStringExtra(ARG_TYPE);
            String inputType = data.getStringExtra(ARG_INPUT_TYPE);
            String installments = data.getStringExtra(ARG_INSTALLMENTS);
            String nsu = data.getStringExtra(ARG_NSU);
            String brand = data.getStringExtra(ARG_BRAND);
            String cvNumber = data.getStringExtra(ARG_CVNUMBER);
            String callerid = data.getStringExtra(ARG_CALLERID);

            // A result of "0" means approval and leads to insertPayment. Any other result shows
            // resultDetails, and the entry is dropped.
            if (result.equalsIgnoreCase("0")){
                Toast.makeText(getApplicationContext(), "Transação efetuada com sucesso  ", Toast.LENGTH_LONG).show();
                insertPayment();

            }else{
                Toast.makeText(getApplicationContext(), "Operação não autorizada " + resultDetails , Toast.LENGTH_LONG).show();
            }


        }    }

    /**
     * Recomputes payReceived from every entry, updates the labels, and then aligns valor_baixado
     * for entries whose id_pagto is 3.
     */
    public void refreshPayment() {
        payReceived = 0;
        double vlBaixa = 0;
        if (listPayments.size() > 0) {

            for (PaymentVO p : listPayments) {

                payReceived += p.getValor_recebido();
                vlBaixa += p.getValor_baixado();
            }
        }

        // Rounds away floating-point drift: a debit of 19.85 with 50 received gives exactly
        // -30.15.
        payRemaining = new BigDecimal((debitTotal - payReceived)).setScale(2, BigDecimal.ROUND_HALF_EVEN).doubleValue();

        tvPayReceived.setText(decimalFormat.format(payReceived));
        // A negative balance is shown as a positive amount of change under the TROCO label.
        if (payRemaining < 0) {

            tvPayRemaining.setText(decimalFormat.format(payRemaining * (-1)));
            tvPaymentRemainigChange.setText("TROCO");
        } else {

            tvPayRemaining.setText(decimalFormat.format(payRemaining));
            tvPaymentRemainigChange.setText("RESTANTE");
        }
        // Runs only when total baixado differs from total received and change is owed. dif is
        // debitTotal minus total baixado: with a debit of 100 and baixado summing to 90, dif is
        // 10. The first id 3 entry whose baixado is not debitTotal and has room takes it, so
        // recebido 70 and baixado 40 become baixado 50, and dif drops to 0 for later entries.
        if ((vlBaixa != payReceived) && (payRemaining < 0)) {
            double dif = debitTotal - vlBaixa;
            for (PaymentVO pp : listPayments) {
                if (pp.getId_pagto() == 3 && (pp.getValor_baixado() != debitTotal)) {

                    if ((pp.getValor_baixado() + dif) <= pp.getValor_recebido()) {
                        pp.setValor_baixado(pp.getValor_baixado() + dif);
                        dif = 0;
                    }
                }
            }
        } else if (((vlBaixa != payReceived) && (payRemaining >= 0))) {
            for (PaymentVO pp : listPayments) {
                if (pp.getId_pagto() == 3 && (pp.getValor_baixado() != pp.getValor_recebido())) {

                    pp.setValor_baixado(pp.getValor_recebido());
                }
            }
        }
    }

    /**
     * The entry is appended before the request so that refreshPayment counts it on success. A null
     * response means success. Any non-null response is shown as the message, and the entry is
     * removed again.
     */
    public void insertPayment() {
        listPayments.add(paymentVO);
        final ProgressDialog dialog = ProgressDialog.show(this, "", "Processando pagamento...", true);

        Thread backgroundThread = new Thread(new Runnable() {
            String response;
            boolean isConnectionError = false;
            boolean isServerError = false;
            boolean isUnavailableEntity = false;

            public void run() {

                InsertPayment insertPayment = new InsertPayment();

                // Sends the shared card and attendance lists together with this entry's condition
                // id, received amount and settled amount.
                this.response = insertPayment.processRequest(PaymentCardActivity.this.serverIp, PaymentCardActivity.this.serverPort, PaymentCardActivity.this.databaseName, PaymentCardActivity.this.databaseUser, PaymentCardActivity.this.databasePassword,
                        PaymentCardActivity.this.officerVO.getId(),atendIdGson,cardIdGson,PaymentCardActivity.this.paymentVO.getId_pagto(),paymentVO.getValor_recebido(),paymentVO.getValor_baixado());

                if (this.response != null ) {

                    this.isServerError = true;
                } else if (ResponseCodeConstants.GENERIC_ERROR.equals(response)) {

                    this.isConnectionError = true;
                }

                runOnUiThread(new Runnable() {

                    public void run() {

                        dialog.dismiss();

                        if (isConnectionError) {
                            Toast.makeText(PaymentCardActivity.this.getApplicationContext(), "Não foi possível conectar ao servidor. Verifique as configurações de rede e tente novamente.", Toast.LENGTH_LONG).show();
                        } else if (isServerError) {
                            // The server did not record it, so it is not counted or sent later.
                            listPayments.remove(paymentVO);
                            Toast.makeText(PaymentCardActivity.this.getApplicationContext(), response, Toast.LENGTH_LONG).show();
                        } else if (isUnavailableEntity) {
                            Toast.makeText(PaymentCardActivity.this.getApplicationContext(), "Não foi encontrado valores pendentes para esse cartão", Toast.LENGTH_LONG).show();
                        } else {

                            // Recomputes the totals and labels now that the new entry is
                            // confirmed.
                            refreshPayment();

                        }
                    }
                });
            }
        });
        backgroundThread.start();
    }

    /**
     * Lists the current entries with a delete button on each row. The adapter is stored in a field
     * so deletePayment can refresh this dialog's list.
     */
    private void removePayment() {

        final Dialog dialog = new Dialog(this);

        dialog.setContentView(R.layout.activity_card_payment_delete_pay);

        dialog.setTitle(R.string.label_dialog_activy_card_payment);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);
        dialog.show();
        adapter = new PaymentAdapter(listPayments);

        ListView lView =  (ListView)dialog.findViewById(R.id.lvDeletePaymentCard);
        lView.setAdapter(adapter);

        Button btBack = (Button) dialog.findViewById(R.id.btBackDeletePay);
        btBack.setText("VOLTAR");
        btBack.setOnClickListener(new View.OnClickListener() { //Botao de voltar
            public void onClick(View v) {

                dialog.cancel();
            }
        });
    }


    /**
     * Fetches the open cards for idEntity on a worker thread and hands the raw JSON to
     * SelectCardPayActivity. idEntity must be numeric text, because it goes through
     * Integer.parseInt.
     */
    private void openRequestCardPayment() {

        final ProgressDialog dialog = ProgressDialog.show(this, "", "Solicitando fechamento...", true);

        Thread backgroundThread = new Thread(new Runnable() {
            String response = "";
            boolean isConnectionError = false;
            boolean isServerError = false;
            boolean isUnavailableEntity = false;

            public void run() {

                GetCardPayFromAEntity  getCardPayment = new GetCardPayFromAEntity();
                this.response = getCardPayment.processRequest(PaymentCardActivity.this.serverIp, PaymentCardActivity.this.serverPort, PaymentCardActivity.this.databaseName, PaymentCardActivity.this.databaseUser, PaymentCardActivity.this.databasePassword,
                        Integer.parseInt(PaymentCardActivity.this.idEntity));

                // Compares the response to the three error codes in order. Any other text is
                // parsed as the card list.
                if (this.response.equals(ResponseCodeConstants.GENERIC_ERROR)) {

                    this.isServerError = true;
                } else if (this.response.equals(ResponseCodeConstants.UNAVAILABLE_ENTITY)) {

                    this.isUnavailableEntity = true;
                } else if (this.response.equals(ResponseCodeConstants.CONNECTION_ERROR)) {

                    this.isConnectionError = true;
                } else {

                    listCardPay = JSONUtil.deserializePayCardList(this.response);
                }


                PaymentCardActivity.this.runOnUiThread(new Runnable() {

                    public void run() {

                        dialog.dismiss();

                        if (isConnectionError) {
                            Toast.makeText(PaymentCardActivity.this.getApplicationContext(), "Não foi possível conectar ao servidor. Verifique as configurações de rede e tente novamente.", Toast.LENGTH_LONG).show();
                        } else if (isServerError) {
                            Toast.makeText(PaymentCardActivity.this.getApplicationContext(), "Erro durante o processamento. Por favor, entre em contato com o fornecedor do aplicativo.", Toast.LENGTH_LONG).show();
                        } else if (isUnavailableEntity) {
                            Toast.makeText(PaymentCardActivity.this.getApplicationContext(), "Este(a) " + idEntity + " não possui conta em aberto ", Toast.LENGTH_LONG).show();
                            // With no open account for the entity, this screen closes.
                            finish();
                        } else if ((listCardPay.size() > 0)) {
                            // Passes the unparsed response so the next screen can deserialize it
                            // itself.
                            openSelectCardPayment(response,idEntity);

                        } else {
                            Toast.makeText(PaymentCardActivity.this.getApplicationContext(), "Não foi possível localizar o cartão para Este(a) " + idEntity + " Por favor, verifique o " + idEntity + " e tente novamente ", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
        backgroundThread.start();
    }

    /**
     * Starts card selection for the entity, marking InitialActivity as the caller, then finishes
     * this activity so that Back does not return here.
     */
    private void openSelectCardPayment(String listCardGson,String  entityNumber) {

        Intent intent = new Intent(this, SelectCardPayActivity.class);
        intent.putExtra("listCardsGson", listCardGson);
        intent.putExtra("majorEntity", entityNumber);
        intent.putExtra("activity", "InitialActivity");
        intent.putExtra("USER", officerVO);
        startActivityForResult(intent,200);
        finish();
    }







    /**
     * Asks the server to remove the entries for a condition id, then removes locally every entry
     * with that id_pagto. UNAVAILABLE_ENTITY shows a "nothing to remove" toast, any other non-null
     * response is shown as the message, and null counts as success.
     */
    public void deletePayment(final Integer idConditionPayment) {

        final ProgressDialog dialog = ProgressDialog.show(this, "", "Processando pagamento...", true);

        Thread backgroundThread = new Thread(new Runnable() {
            String response;
            boolean isConnectionError = false;
            boolean isServerError = false;
            boolean isUnavailableEntity = false;

            public void run() {

                DeletePayment deletePayment = new DeletePayment();

                this.response = deletePayment.processRequest(PaymentCardActivity.this.serverIp, PaymentCardActivity.this.serverPort, PaymentCardActivity.this.databaseName, PaymentCardActivity.this.databaseUser, PaymentCardActivity.this.databasePassword,
                        idConditionPayment,PaymentCardActivity.this.officerVO.getId());

                if (this.response != null && !ResponseCodeConstants.UNAVAILABLE_ENTITY.equals(this.response)) {

                    this.isServerError = true;
                } else if (ResponseCodeConstants.GENERIC_ERROR.equals(response)) {

                    this.isConnectionError = true;
                } else if (ResponseCodeConstants.UNAVAILABLE_ENTITY.equals(response)) {

                    this.isUnavailableEntity = true;
                }

                runOnUiThread(new Runnable() {

                    public void run() {

                        dialog.dismiss();

                        if (isConnectionError) {
                            Toast.makeText(PaymentCardActivity.this.getApplicationContext(), "Não foi possível conectar ao servidor. Verifique as configurações de rede e tente novamente.", Toast.LENGTH_LONG).show();
                        } else if (isServerError) {
                            Toast.makeText(PaymentCardActivity.this.getApplicationContext(), response, Toast.LENGTH_LONG).show();
                        } else if (isUnavailableEntity) {
                            Toast.makeText(PaymentCardActivity.this.getApplicationContext(), "Não foi localizado lançamentos para remover ", Toast.LENGTH_LONG).show();
                        } else {


                            // Builds the kept entries into a separate list, because removing from
                            // a list during a for-each over it throws
                            // ConcurrentModificationException. With ids [3, 1, 3] and 3 deleted,
                            // the result is [1].
                            List<PaymentVO> listAux = new ArrayList<>();


                            for (PaymentVO p : listPayments){
                                if (p.getId_pagto() != idConditionPayment.intValue()) {
                                    listAux.add(p);
                                }
                            }
                            // Clears and refills the same list instance, because PaymentAdapter
                            // holds a reference to it.
                            listPayments.removeAll(listPayments);
                            listPayments.addAll(listAux);
                            // Refreshes the open dialog first, then recomputes the totals without
                            // the removed entries.
                            adapter.notifyDataSetChanged();
                            refreshPayment();



                        }
                    }
                });
            }
        });
        backgroundThread.start();
    }

    /**
     * Shows one row per entry, with the condition description, the received amount and a delete
     * button.
     */
    private class PaymentAdapter extends BaseAdapter {

        private List<PaymentVO> listPayments ;

        public PaymentAdapter(List<PaymentVO> listPayments) {

            this.listPayments = listPayments;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (convertView == null) {

                view = getLayoutInflater().inflate(R.layout.select_delete_payment, null);
            }

            TextView tv = (TextView) view.findViewById(R.id.tvDeletePay);

            String descCondPay = "";
            // Finds the condition description by id. If no condition matches, the row shows just "
            // - " and the amount.
            for (ConditionPaymentVO cp : listConditionsPayment) {
                if (listPayments.get(position).getId_pagto() == cp.getId_payment()){
                    descCondPay = cp.getDescription_payment();
                }
            }

            tv.setText(descCondPay.replace("  ", "") + " - " + decimalFormat.format(listPayments.get(position).getValor_recebido()));
            Button deleteBtn = (Button) view.findViewById(R.id.btDeletePayment);
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Deletes by condition id, so every entry sharing that id_pagto goes, not only
                    // this row. The list itself changes later in deletePayment's UI callback,
                    // which notifies the adapter again.
                    deletePayment(listPayments.get(position).getId_pagto());
                    notifyDataSetChanged();
                }
            });
            return view;
        }

        public int getCount() {

            return listPayments.size();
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
