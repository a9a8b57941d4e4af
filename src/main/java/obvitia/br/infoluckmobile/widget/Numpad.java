package obvitia.br.infoluckmobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import obvitia.br.infoluckmobile.R;

/**
 * Compound numpad view that types up to four digits into a TextView supplied through setTv. It is
 * NumpadCode without the queue button and the size checkboxes. setTv must be called before any
 * button is pressed. Only digits are written, because the callers parse the text as an integer.
 */
public class Numpad extends LinearLayout implements View.OnClickListener {

    private TextView tv;

    /** The digit buttons, indexed by their digit. */
    private final Button[] digitButtons;
    private Button btClear;

    public Numpad(Context context, AttributeSet atributos) {
        super(context, atributos);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.numpad_layout, this);

        //configurando os botoes
        digitButtons = new Button[] {
                (Button) findViewById(R.id.btZero),
                (Button) findViewById(R.id.btOne),
                (Button) findViewById(R.id.btTwo),
                (Button) findViewById(R.id.btThree),
                (Button) findViewById(R.id.btFour),
                (Button) findViewById(R.id.btFive),
                (Button) findViewById(R.id.btSix),
                (Button) findViewById(R.id.btSeven),
                (Button) findViewById(R.id.btEight),
                (Button) findViewById(R.id.btNine)
        };
        btClear = (Button) findViewById(R.id.btClear);

        //adicionando os event onclick
        for (Button bt : digitButtons) {
            bt.setOnClickListener(this);
        }
        btClear.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        //Limpar o visor
        if (view == btClear) {
            tv.setText("");
            return;
        }

        // The digit comes from the button's position, not from its label.
        int digit = -1;
        for (int i = 0; i < digitButtons.length; i++) {
            if (view == digitButtons[i]) {
                digit = i;
            }
        }
        if (digit < 0) {
            return;
        }

        String value = tv.getText().toString();

        if (value.equals("0")) {
            //Nunca vai ter zeros a esquerda, entao se ja existir um zero, nao permite outro
            if (digit == 0)
                return;

            //Limpando o zero depois de clicar em outro numero: "0" e 5 dao "5"
            value = "";
        }

        //Nunca vai permitir passar de 4 digitos
        if (value.length() < 4) {
            tv.setText(value + digit);
        }
    }

    public TextView getTv() {
        return tv;
    }

    public void setTv(TextView tv) {
        this.tv = tv;
    }
}
