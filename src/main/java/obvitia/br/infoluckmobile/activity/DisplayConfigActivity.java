/*
 * Shows the saved display mode and column count as radio selections, lets the user change them and
 * saves both on Confirm. onCreate reads the preferences and checks the matching buttons before
 * attaching the change listeners, so that initial check does not go through them. Confirm reads
 * the checked buttons again before writing, and Cancel closes without writing.
 */
package obvitia.br.infoluckmobile.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import obvitia.br.infoluckmobile.R;

/**
 * This screen edits two preferences in "obvitia_mobile_settings": mode "clear" or "dark", and the
 * column count "1" or "2".
 */
public class DisplayConfigActivity extends Activity implements View.OnClickListener {

    RadioGroup radioGroupMode, radioGroupGrid;
    RadioButton modeDark, modeClear, oneColumn, twoColumns;
    Button btConfirm, btCancel;

    /**
     * Hold the current choice as the exact strings stored in the preferences; they are empty only
     * until onCreate reads them.
     */
    String modeSelected = "", columnSelected = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_config);

        radioGroupMode = (RadioGroup)findViewById(R.id.radioGroupMode);
        radioGroupGrid = (RadioGroup)findViewById(R.id.radioGroupGrid);

        btConfirm = (Button)findViewById(R.id.btConfirm);
        btCancel = (Button)findViewById(R.id.btCancel);

        btConfirm.setOnClickListener(this);
        btCancel.setOnClickListener(this);


        SharedPreferences prefs = getSharedPreferences("obvitia_mobile_settings", MODE_PRIVATE);

        // Missing keys give the defaults of two columns and clear mode.
        columnSelected = prefs.getString("display_column_qtd", "2");
        modeSelected = prefs.getString("display_mode_config", "clear");

        // The comparison ignores case and every other value maps to dark, so "Clear" checks
        // modeClear while "light" or "" checks modeDark. The column test likewise treats any value
        // but "1" as two.
        if(modeSelected.equalsIgnoreCase("clear"))
            radioGroupMode.check(R.id.modeClear);
        else
            radioGroupMode.check(R.id.modeDark);

        if(columnSelected.equalsIgnoreCase("1"))
            radioGroupGrid.check(R.id.oneColumn);
        else
            radioGroupGrid.check(R.id.twoColumns);

        modeDark = (RadioButton)findViewById(R.id.modeDark);
        modeClear = (RadioButton)findViewById(R.id.modeClear);
        oneColumn = (RadioButton)findViewById(R.id.oneColumn);
        twoColumns = (RadioButton)findViewById(R.id.twoColumns);

        radioGroupMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if( checkedId == R.id.modeClear )
                    modeSelected = "clear";
                else
                    modeSelected = "dark";
            }
        });

        radioGroupGrid.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if( checkedId == R.id.oneColumn )
                    columnSelected = "1";
                else
                    columnSelected = "2";
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btConfirm:

                // The ids are read from the groups rather than taken from the listener fields. If
                // a group has nothing checked it returns -1, which falls through to "dark" and
                // "2".
                int selColumn = radioGroupGrid.getCheckedRadioButtonId();
                int selMode = radioGroupMode.getCheckedRadioButtonId();

                if( selMode == R.id.modeClear )
                    modeSelected = "clear";
                else
                    modeSelected = "dark";

                if( selColumn == R.id.oneColumn )
                    columnSelected = "1";
                else
                    columnSelected = "2";

                SharedPreferences sharedPreferences = getSharedPreferences("obvitia_mobile_settings", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.putString("display_column_qtd", columnSelected);
                editor.putString("display_mode_config", modeSelected);
                // commit writes synchronously, so both values are stored before finish closes the
                // screen.
                editor.commit();

                finish();

                break;

            // Leaves the preferences unchanged, so any selections made on screen are discarded.
            case R.id.btCancel:
                finish();
                break;

            default: break;
        }
    }
}
