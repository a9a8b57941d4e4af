package obvitia.br.infoluckmobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ScaleXSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import obvitia.br.infoluckmobile.R;
import obvitia.br.infoluckmobile.model.bean.Group;
import obvitia.br.infoluckmobile.model.bean.Item;
import obvitia.br.infoluckmobile.vo.ItemVO;
import obvitia.br.infoluckmobile.vo.RemarkVO;
import obvitia.br.infoluckmobile.widget.Numpad;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Activity that builds selectedItemsList through a chain of dialogs for people count, card number,
 * remarks and quantities.
 */
public class AddItemActivity extends Activity
        implements
        OnItemClickListener, OnClickListener, OnDismissListener {

    private boolean enableGroupList = true;
    private boolean isPerformsWithCode;

    private List<ItemVO> selectedItemsList;

    /**
     * This stays 0 until the people dialog is confirmed. An empty entry there also stores 0.
     */
    private int quantityPeople = 0;

    private String minorEntity;
    private ItemListAdapter<String> itemListAdpter;
    private TextView tvCardNumber, tvNothingItem;

    private DecimalFormat generalDecimalFormat;

    private EditText tvPriceRemark;

    /**
     * This value is passed through to send() when an item is added from the card dialog.
     */
    private boolean selectCardToSend = true;

    private boolean isComposition = false;
    private boolean isCombo = false;

    /**
     * Numpad dialog that asks for the card number and then adds the chosen item to
     * selectedItemsList. quantityItems sets how many entries are added (or the quantity of the
     * single entry). quantityValue is the quantity each entry carries when one entry is added per
     * unit. isFromQuantity selects between these paths.
     */
    private void openAddCardDialog(final double quantityItems, final Group group, final Item item, final String initialLetter,
                                   final obvitia.br.infoluckmobile.vo.ItemVO itemVO, final Dialog parentDialog, final boolean hasOnlyOneLetter,
                                   final double quantityValue, final boolean isFromQuantity) {

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.template_numpad_layout);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dialog.setTitle("Número " + minorEntity);
        dialog.setCancelable(true);
        dialog.show();

        final TextView tvValue = (TextView) dialog.findViewById(R.id.tvValue);
        // The card numpad starts at "0". The people numpad below starts empty.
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

                // The card number shown on screen is taken from the numpad before any item is
                // added, so send() below sees the new value.
                tvCardNumber.setText(tvValue.getText());

                if (isFromQuantity) {

                    // On this path a combo item is recorded with price 0.0. The path without
                    // quantity below always uses item.getPrice().
                    double price = 0.0;
                    if (!isCombo) {
                        price = item.getPrice();
                    }

                    if (!item.isSplitQuantity()) {

                        // Both branches add a single entry whose quantity is the whole
                        // quantityItems, so the count lives in one line instead of many.
                        if (quantityItems > 1) {

                            final String tokenVO = itemVO.getTokenCombo();

                            // Matching dependency-combo entries get their quantity updated before
                            // the new entry is appended, so the entry added below is never touched
                            // by this loop.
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

                        // One entry is added per unit, each carrying quantityValue. The loop
                        // counter is an int compared with a double, so a fractional count rounds
                        // up: quantityItems 2.5 adds three entries (i = 0, 1, 2).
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

                tvNothingItem.setVisibility(View.INVISIBLE);

                // The numpad dialog is closed before send() runs. The last argument is always true
                // on this path.
                dialog.cancel();

                send(itemVO.getRemarkList(), quantityItems, parentDialog, group, initialLetter, hasOnlyOneLetter, selectCardToSend, true);

            }
        });
    }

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
                // Going back closes this dialog and reopens the entity dialog with false as its
                // second argument.
                dialog.cancel();
                openAddEntityDialog(isFromStartActivity, false);
            }
        });

        btOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty entry counts as 0 people. Any other text goes through Integer.parseInt.
                int parseInt = 0;
                if (tvValue.getText() != null && tvValue.getText().length() != 0) {
                    parseInt = Integer.parseInt(tvValue.getText().toString());
                }
                quantityPeople = parseInt;
                dialog.cancel();
                // Composition and combo flows stop here once the people count is stored. Otherwise
                // a code dialog takes precedence over the group list, and the group list takes
                // precedence over the grid.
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

    private void openItemRemarksDialog(final ItemVO itemVO, final String groupDescrtiption) {

        final List<RemarkVO> remarkList = itemVO.getRemarkList();

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.remarks_dialog_layout);

        final String title = groupDescrtiption + " - " + itemVO.getCodeFind() + " " + itemVO.getShortDescription();
        SpannableStringBuilder ssBuilser = new SpannableStringBuilder(title);
        ScaleXSpan scaleSpan = new ScaleXSpan(0.7f);
        // The whole title is drawn at 70% width, so long group and item names take less horizontal
        // space.
        ssBuilser.setSpan(scaleSpan, 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        dialog.setTitle(ssBuilser);
        dialog.setCancelable(true);

        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The OK button also closes via cancel(), so the total is recomputed whether the user
        // confirms or backs out.
        dialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                calculateTotalPrice();
            }
        });

        TextView tvRemarkDescription = (TextView) dialog.findViewById(R.id.tvRemarkDescription);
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
        // The formatted price has its decimal point swapped for a comma, so 12.5 formats and shows
        // with "," in place of ".".
        tvPriceDescription.setText(generalDecimalFormat.format(itemVO.getRemarkPrice()).replace(".", ","));

        final ListView lvGenList = (ListView) dialog.findViewById(R.id.lvGenList);
        final RemarksListAdapter<RemarkVO> remakrListAdpter = new RemarksListAdapter<RemarkVO>(getApplicationContext(), R.layout.remark_items_list_layout, remarkList);

        lvGenList.setAdapter(remakrListAdpter);

        lvGenList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RemarkVO remark = remarkList.get(position);
                // The flag is toggled in place on the RemarkVO held in remarkList, and the adapter
                // is refreshed so the row redraws.
                remark.setIncluded(!remark.isIncluded());
                remakrListAdpter.notifyDataSetChanged();
            }
        });

        // With no remarks to toggle, the remark list is never shown and the user goes straight to
        // the free-text price dialog. The buttons below are still wired on the unshown dialog.
        if (itemVO.getRemarkList().isEmpty()) {
            openRemarkPriceDialog(itemVO, tvRemarkDescription, tvPriceDescription, groupDescrtiption);
        } else {
            dialog.show();
        }

        final Button btOk = (Button) dialog.findViewById(R.id.btGeneric);
        btOk.setText(R.string.label_button_ok);
        btOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                itemListAdpter.notifyDataSetChanged();
            }
        });

        Button btPrice = (Button) dialog.findViewById(R.id.btPrice);
        btPrice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openRemarkPriceDialog(itemVO, tvRemarkDescription, tvPriceDescription, groupDescrtiption);
            }
        });

    }

    private void openMannuallyQuantityDialog(String title, final TextView tvQuantity, final Item item) {

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.manually_quantity_dialog_layout);
        dialog.setTitle(getText(R.string.label_dialog_dishWeigth));
        dialog.setCancelable(true);
        dialog.show();

        // Copying the current window attributes first keeps everything except width and height,
        // which are then overridden.
        LayoutParams lp = new LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        // tvPriceRemark is a shared field that this dialog and the remark price dialog both
        // reassign. The OK handlers read it when clicked, so they use whichever dialog was opened
        // last.
        tvPriceRemark = (EditText) dialog.findViewById(R.id.tvPriceRemark);
        tvPriceRemark.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is forced open here and is hidden again only by the OK handler.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        final Button btOk = (Button) dialog.findViewById(R.id.btOk);

        btOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Empty input closes the dialog and leaves tvQuantity unchanged.
                    if (tvPriceRemark.getText().toString().length() > 0) {

                        // The comma is replaced inside the field itself, so every later read of
                        // the field parses. For example, "1,5" becomes "1.5".
                        if (tvPriceRemark.getText().toString().contains(",")) {
                            tvPriceRemark.setText(tvPriceRemark.getText().toString().replace(",", "."));
                        }

                        String quantity = tvPriceRemark.getText().toString().replace(",", ".");

                        if (item.getIsFraction() == false) {

                            // For items without fractions, these three fraction strings become a
                            // quantity of 1.
                            if (quantity.equals("1/2") || quantity.equals("1/3") || quantity.equals("1/4")) {
                                tvQuantity.setText("1");
                            } else {
                                double qtTv = Double.parseDouble(tvPriceRemark.getText().toString().replace(",", "."));
                                int i = (int) qtTv;
                                // The ternary promotes 1 to double, so the text is always a
                                // double: "3" shows "3.0", and "0" or any negative value shows
                                // "1.0".
                                tvQuantity.setText(String.valueOf((qtTv > 0) ? qtTv : 1));
                            }

                        } else {

                            // Parsing only validates the entered value
                            double quantityRemark = Double.parseDouble(tvPriceRemark.getText().toString());

                            // For fractional items the entered text is shown exactly as typed
                            // (after the comma swap), once it has parsed.
                            tvQuantity.setText((tvPriceRemark.getText().toString()));

                        }

                    }

                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Por favor, digite um valor válido.", Toast.LENGTH_SHORT).show();
                    return;
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(tvPriceRemark.getWindowToken(), 0);

                dialog.cancel();
            }
        });
    }

    private void openRemarkPriceDialog(final ItemVO itemVO, final TextView tvRemarkDescription, final TextView tvPriceDescription, final String groupDescrtiption) {

        final Dialog dialog = new Dialog(this);

        dialog.setContentView(R.layout.price_description_remark_dialog_layout);
        final String title = groupDescrtiption + " - " + itemVO.getCodeFind() + " " + itemVO.getShortDescription();
        SpannableStringBuilder ssBuilser = new SpannableStringBuilder(title);
        ScaleXSpan scaleSpan = new ScaleXSpan(0.7f);
        ssBuilser.setSpan(scaleSpan, 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        dialog.setTitle(ssBuilser);
        dialog.setCancelable(true);
        // cancel() also dismisses the dialog, so the total is recomputed however this dialog
        // closes.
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

        final EditText etDescription = (EditText) dialog.findViewById(R.id.tvDescription);
        etDescription.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        etDescription.setText(itemVO.getRemarkDescription());
        etDescription.setFocusable(true);
        etDescription.setSelection(etDescription.getText().length());

        // This reassigns the shared tvPriceRemark field to this dialog's input, so this dialog's
        // OK handler reads this field.
        tvPriceRemark = (EditText) dialog.findViewById(R.id.tvPriceRemark);
        tvPriceRemark.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        final Button btOk = (Button) dialog.findViewById(R.id.btOk);

        btOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The price stays 0.0 when the price field is left empty.
                double price = 0.0;

                try {
                    if (tvPriceRemark.getText().toString().length() > 0) {

                        if (tvPriceRemark.getText().toString().contains(",")) {
                            tvPriceRemark.setText(tvPriceRemark.getText().toString().replace(",", "."));
                        }

                        price = Double.parseDouble(tvPriceRemark.getText().toString());
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Por favor, digite um valor válido.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // An empty description clears the remark completely: any price typed is discarded
                // and stored as 0.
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
                    tvRemarkDescription.setText(description.length() > 10 ? description.substring(0, 9) : description);
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etDescription.getWindowToken(), 0);

                dialog.cancel();
            }
        });

        Button btWIthout = (Button) dialog.findViewById(R.id.btWithout);
        btWIthout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each quick word is appended with a trailing space and the cursor is moved to the
                // end, so the user can chain words such as "SEM POUCO ".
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
}
