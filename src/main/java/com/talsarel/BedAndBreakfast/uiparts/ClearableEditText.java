/*
 * Wraps an EditText and a clear button in an inflated layout and shows the button only while the
 * field holds text. The attribute constructors inflate clearable_edit_text into this layout, look
 * up both children, then call clearText to wire the button and showHideClearButton to attach the
 * text and focus listeners; the one-argument constructor does none of this, so both child fields
 * stay null. Pressing the button empties the field, notifies clearableEditTextListener and hides
 * the button again.
 */
package com.talsarel.BedAndBreakfast.uiparts;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talsarel.BedAndBreakfast.R;

public class ClearableEditText extends RelativeLayout
{
    public ClearableEditTextListener clearableEditTextListener;
    public EditText edit_text;
    public ImageView btn_clear;
    /**
     * When true, both the text watcher and the focus listener do nothing, so callers can change
     * the text without toggling the button.
     */
    public boolean changeListenersDisabled = false;
    public boolean clearFocusOnClear = false;

    public ClearableEditText(Context context)
    {
        super(context);
    }

    public ClearableEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        if(isInEditMode())
            return;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root with attach set to true places the inflated children inside
        // this RelativeLayout.
        inflater.inflate(R.layout.clearable_edit_text, this, true);
        edit_text = (EditText) findViewById(R.id.clearable_edit);
        btn_clear = (ImageView) findViewById(R.id.clearable_button_clear);
        btn_clear.setVisibility(View.GONE);
        // clearText only attaches the button's click handler; the text is not changed here.
        clearText();
        showHideClearButton();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        if(isInEditMode())
            return;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.clearable_edit_text, this, true);
        edit_text = (EditText) findViewById(R.id.clearable_edit);
        btn_clear = (ImageView) findViewById(R.id.clearable_button_clear);
        btn_clear.setVisibility(View.GONE);
        clearText();
        showHideClearButton();
    }

    public void clearText()
    {
        btn_clear.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClearText(v);
            }
        });
    }

    public void onClearText(View view)
    {
        // Setting empty text fires onTextChanged with length 0, which, unless listeners are
        // disabled, hides the button and calls the listener's onTextChanged before onClearEditText
        // runs.
        edit_text.setText("");
        if(clearableEditTextListener != null)
            clearableEditTextListener.onClearEditText(view);
        // Looks the button up again if the field is null, so the hide below does not fail.
        if(btn_clear == null)
            btn_clear = (ImageView) findViewById(R.id.clearable_button_clear);
        btn_clear.setVisibility(View.GONE);
        // Makes the field focusable again after clearing.
        edit_text.setFocusable(true);
        edit_text.setFocusableInTouchMode(true);
    }

    void showHideClearButton()
    {
        edit_text.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if(!changeListenersDisabled)
                {
                    if (s.length() > 0)
                    {
                        // bringToFront makes the button draw above the EditText within this
                        // RelativeLayout.
                        btn_clear.setVisibility(View.VISIBLE);

                        btn_clear.bringToFront();
                    }
                    else
                    {

                        btn_clear.setVisibility(View.GONE);
                        // The listener's onTextChanged is forwarded only when the text becomes
                        // empty; non-empty changes are not passed on.
                        if(clearableEditTextListener != null)
                            clearableEditTextListener.onTextChanged(s, start, before, count);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        edit_text.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(!changeListenersDisabled)
                {
                    String text = edit_text.getText().toString();
                    // Gaining or losing focus shows the button when text is present; a focus
                    // change never hides it.
                    if (text != null && text.length() > 0)
                        showClearButton();
                }
            }
        });
    }

    @Override
    public void clearFocus()
    {
        // Hides the button only when the field is empty; the body makes no other change.
        if(edit_text.getText() != null && edit_text.getText().length() == 0)
            btn_clear.setVisibility(View.GONE);
    }

    public void showClearButton()
    {
        btn_clear.setVisibility(View.VISIBLE);
        btn_clear.bringToFront();
    }

}
