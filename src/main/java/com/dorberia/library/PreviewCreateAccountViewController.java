/*
 * Builds the create-account overlay and handles its button. The constructor calls ViewDidLoad,
 * which lays out a dimmed full-screen backdrop, a title, a prompt, the email field and the Create
 * Account button through the Ui helpers. Pressing the button runs CreatePressed. It rejects a
 * malformed email with a message; otherwise it asks the engine to create the account and, on
 * success, hides the keyboard and lets the activity move past this screen.
 */
package com.dorberia.library;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

/**
 * The create-account screen: an email field and a button that creates the account in the engine
 * and moves on to the next step (ConsentViewController waits for the parent's consent).
 */
public class PreviewCreateAccountViewController extends Ui {
    EditText mEmailField = null;

    public PreviewCreateAccountViewController(Ui parentUi) {
        super(parentUi);

        ViewDidLoad();
    }

    void ViewDidLoad() {
        font.color = mColorFontDefault;

        // With alpha 128 of 255, the black backdrop is about half transparent.
        final View view = CreateView(UiLayout.make(0, 0, 1, 1));
        view.setBackgroundColor(Color.BLACK);
        view.getBackground().setAlpha(128);

        // font is shared state that later Create calls read, so the scale is raised for the title
        // only and reset to 1 before the prompt.
        font.scale = 1.5f;
        CreateTextView(UiLayout.make(0, 0.2f, 1, 0.1f), "Create your account");
        font.scale = 1;
        CreateTextView(UiLayout.make(0, 0.3f, 1, 0.05f), "Enter a parent's email address");

        mEmailField = CreateEditText(UiLayout.make(0.2f, 0.4f, 0.6f, 0.1f), "parent@example.com", 1, 1, 1, 1);

        UiButton createButton = CreateButton(UiLayout.make(0.3f, 0.6f, 0.4f, 0.1f), "Create Account",
                mColorButtonDefault, mColorButtonPressedDefault);
        createButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exceptions from CreatePressed are logged, not thrown out of the click handler.
                try {
                    CreatePressed();
                } catch (Exception e) {
                    Log.OMG(e);
                }
            }
        });
    }

    void CreatePressed() {
        String email = mEmailField.getText().toString();
        // A malformed address is rejected before the engine is asked to do anything.
        if (!AppController.IsValidEmail(email)) {
            ShowMessage("Error:", "Please enter a valid email address.", null);
            return;
        }

        boolean success = GetAppController().nativeCreateAccount(email, false);
        if (success) {
            HideKeyboard();
            GetDorbeRiaActivity().ProceedFromCreateAccountScreen();
        } else {
            ShowMessage("Account Error", "Couldn't create an account for " + email + ". (It might already be associated with another account)", null);
        }
    }
}
