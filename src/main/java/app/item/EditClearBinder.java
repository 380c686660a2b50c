package app.item;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * Joins an input field to its clear icon: the icon shows while the field has text, and a tap on
 * it empties the field.
 */
public class EditClearBinder {

    public static void bind(EditText input, ImageView clear) {
        clear.setVisibility(input.getText().length() > 0 ? View.VISIBLE : View.INVISIBLE);
        clear.setOnClickListener(v -> input.setText(""));
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }
}
