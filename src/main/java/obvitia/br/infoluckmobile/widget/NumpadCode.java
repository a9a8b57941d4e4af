/*
 * Acts as a numeric keypad view that builds a code of at most four digits in a display TextView
 * supplied from outside, and offers three mutually exclusive size checkboxes. The constructor
 * inflates the layout, routes every keypad button through onClick, and installs listeners that
 * keep at most one size box checked. Callers must call setTv before a digit or clear button is
 * pressed. They must also call setEntityId and setAddItemActivity before the queue button is
 * confirmed, because onClick reads all three.
 */
package obvitia.br.infoluckmobile.widget;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import obvitia.br.infoluckmobile.R;
import obvitia.br.infoluckmobile.activity.AddItemActivity;

public class NumpadCode extends LinearLayout implements View.OnClickListener {

    /**
     * Display that the digit and clear buttons write to; it is not looked up in the inflated
     * layout, so it stays null until setTv is called.
     */
    private TextView tv;
    private Button btQueue;
    /**
     * Shown in the queue confirmation text and parsed with Integer.parseInt when the user
     * confirms, so it must hold a decimal integer by then.
     */
    private String entityId;
    private AddItemActivity addItemActivity;
    /**
     * Exposed only through getDialog and setDialog; the queue flow in onClick builds its own local
     * Dialog and does not use this field.
     */
    private Dialog dialog;

    private Button btOne;
    private Button btTwo;
    private Button btThree;
    private Button btFour;
    private Button btFive;
    private Button btSix;
    private Button btSeven;
    private Button btEight;
    private Button btNine;
    private Button btZero;
    private Button btClear;

    /**
     * Labels returned by getSize; they stay null until setSizes is called.
     */
    private String small;
    private String medium;
    private String big;

    private CheckBox ckP;
    private CheckBox ckM;
    private CheckBox ckG;

    public NumpadCode(Context context, AttributeSet atributos) {
        super(context, atributos);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children to this view, which is what lets
        // the findViewById calls below find the buttons.
        li.inflate(R.layout.numpad_code_layout, this);

        //configurando os botoes
        btOne = (Button) findViewById(R.id.btOne);
        btTwo = (Button) findViewById(R.id.btTwo);
        btThree = (Button) findViewById(R.id.btThree);
        btFour = (Button) findViewById(R.id.btFour);
        btFive = (Button) findViewById(R.id.btFive);
        btSix = (Button) findViewById(R.id.btSix);
        btSeven = (Button) findViewById(R.id.btSeven);
        btEight = (Button) findViewById(R.id.btEight);
        btNine = (Button) findViewById(R.id.btNine);
        btQueue = (Button) findViewById(R.id.btQueue);
        btZero = (Button) findViewById(R.id.btZero);
        btClear = (Button) findViewById(R.id.btClear);

        //Checkboxes de tamanho (P, M, G)
        ckP = (CheckBox) findViewById(R.id.ckP);
        ckM = (CheckBox) findViewById(R.id.ckM);
        ckG = (CheckBox) findViewById(R.id.ckG);

        //adicionando os event onclick
        btOne.setOnClickListener(this);
        btTwo.setOnClickListener(this);
        btThree.setOnClickListener(this);
        btFour.setOnClickListener(this);
        btFive.setOnClickListener(this);
        btSix.setOnClickListener(this);
        btSeven.setOnClickListener(this);
        btEight.setOnClickListener(this);
        btNine.setOnClickListener(this);
        btQueue.setOnClickListener(this);
        btZero.setOnClickListener(this);
        btClear.setOnClickListener(this);

        //Evento que desabilita os outros checks
        ckP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ckM.setChecked(false);
                    ckG.setChecked(false);
                }
            }
        });

        //Evento que desabilita os outros checks
        ckM.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ckP.setChecked(false);
                    ckG.setChecked(false);
                }
            }
        });

        //Evento que desabilita os outros checks
        ckG.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ckP.setChecked(false);
                    ckM.setChecked(false);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        final Button bt = (Button) view;

        // The queue button returns early, so it never changes the display.
        if (bt.getId() == R.id.btQueue) {
            final Dialog dialog = new Dialog(getContext());
            final NumpadCode code = this;
            String textConfirm = "Atenção! Tem certeza que deseja enviar a mesa \"" + this.entityId + "\" para a fila?";
            Button btInner = openConfirmationDialog(dialog, "Confirmação", textConfirm);
            btInner.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    // The dialog is cancelled before sendToQueue runs and is passed along in its
                    // cancelled state.
                    addItemActivity.sendToQueue(Integer.parseInt(entityId), code, dialog);
                }
            });
            return;
        }

        // The text is read before a lone "0" is cleared below, so the length check compares
        // against the old text. For example, "0" has length 1, so pressing 5 clears it and the
        // display becomes "5".
        String value = tv.getText().toString();

        if (value.equals("0")) {
            //Nunca vai ter quatro zeros a esquerda, entao se ja existir um zero, nao permite outro perto
            if (bt.getText().equals("0"))
                return;

            //Limpando o zero depois de clicar em outros botoes (exceto o 0 que nunca vai acontecer)
            tv.setText("");
        }

        //Limpar o visor
        if (bt.getId() == R.id.btClear) {
            tv.setText("");
        } else {
            //Nunca vai permitir passar de 4 digitos
            if (value.length() < 4) {
                // Builds the new text from the current display, which may have just been emptied
                // above, rather than from value.
                tv.setText(new StringBuffer(tv.getText()).append(bt.getText()).toString());
            }
        }
    }

    /**
     * Shows a yes/no dialog. The "No" button only cancels it, and the "Yes" button is returned
     * with no listener so the caller can attach the action. setContentView must come before the
     * findViewById lookups on the dialog.
     */
    private Button openConfirmationDialog(final Dialog dialog, String title, String description) {
        //Configurando o dialog generico para simples confirmacao
        dialog.setContentView(R.layout.simple_confirmation_dialog_layout);
        dialog.setTitle(title);
        dialog.setCancelable(true);
        dialog.show();

        //TextView para descricao do texto
        TextView tvDescription = (TextView) dialog.findViewById(R.id.tvDescription);
        tvDescription.setText(description);

        //Configurando botao a direita, que vai ter o texto "Nao"
        Button bRight = (Button) dialog.findViewById(R.id.btGenericRight);
        bRight.setText(R.string.label_button_no);
        bRight.setOnClickListener(new OnClickListener() {
            //Quando clica no "Nao" entao apenas cancela a janela
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        Button bLeft = (Button) dialog.findViewById(R.id.btGenericLeft);
        bLeft.setText(R.string.label_button_yes);
        return bLeft;
    }

    /**
     * Checks the boxes in the order P, M, G and returns the label of the first checked one, or ""
     * if none is checked. If setSizes was never called, a checked box yields null.
     */
    public String getSize() {
        if (ckP.isChecked())
            return this.small;
        else if (ckM.isChecked())
            return this.medium;
        else if (ckG.isChecked())
            return this.big;

        return "";
    }

    /**
     * Stores the three labels and also uses them as the checkbox captions, so what getSize returns
     * matches what the user sees.
     */
    public void setSizes(String small, String medium, String big) {
        this.small = small;
        this.medium = medium;
        this.big = big;

        ckP.setText(small);
        ckM.setText(medium);
        ckG.setText(big);
    }

    public TextView getTv() {
        return tv;
    }

    public void setTv(TextView tv) {
        this.tv = tv;
    }

    public Button getBtQueue() {
        return btQueue;
    }

    public void setBtQueue(Button btQueue) {
        this.btQueue = btQueue;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public AddItemActivity getAddItemActivity() {
        return addItemActivity;
    }

    public void setAddItemActivity(AddItemActivity addItemActivity) {
        this.addItemActivity = addItemActivity;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }
}
