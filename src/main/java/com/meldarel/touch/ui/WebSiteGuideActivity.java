/*
 * Shows a list of site rows, where tapping a row copies that site's domain, read from a string
 * resource, to the system clipboard and shows a toast naming it. onCreate sets the layout, then
 * bindDomainButtons attaches one listener per row. Each listener stores the chosen domain in
 * selectedDomain before calling copyDomainToClipboard. The back icon and a short back press close
 * this screen, while a long back press ends the whole process.
 */
package com.meldarel.touch.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.item.UpdateDialogs;

import com.meldarel.yoyovpn.R;

public class WebSiteGuideActivity extends AppCompatActivity {
    /**
     * Holds the domain of the most recently tapped row; every row listener writes it just before
     * copying.
     */
    public String selectedDomain;

    /**
     * Replaces the primary clip with a plain-text clip labeled "Label"; the toast text is the
     * resource prefix, one space, then the domain.
     */
    public final void copyDomainToClipboard(final String domain) {
        ClipboardManager clipManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        clipManager.setPrimaryClip(ClipData.newPlainText("Label", domain));
        String tips = getString(R.string.tips_website_copy_domain) + " " + domain;
        UpdateDialogs.showToast(this, tips);
    }

    // A long press on back exits the whole process
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.isLongPress()) {
            System.exit(0);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * A short back press reaches here through super.dispatchKeyEvent and closes only this screen,
     * since the long press is caught first above.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before bindDomainButtons, because every lookup there searches
        // this view tree.
        setContentView(R.layout.activity_web_site_guide);
        bindDomainButtons();
    }

    /**
     * One block per row id. If an id is absent from activity_web_site_guide, findViewById returns
     * null and the setOnClickListener call throws, so the ids here must match the layout.
     */
    public final void bindDomainButtons() {
        findViewById(R.id.iv_website_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // This row copies directly inside onClick; the other rows wrap the same two steps in
        // runOnUiThread, which runs the action at once when called on the UI thread, as click
        // callbacks are.
        findViewById(R.id.ll_website_google1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedDomain = getString(R.string.tv_website_domain_google);
                copyDomainToClipboard(selectedDomain);
            }
        });

        // From here on, each row has its own anonymous listener with a private selectAndCopy that
        // holds the string resource for that row only.
        findViewById(R.id.ll_website_youtube1).setOnClickListener(new View.OnClickListener() {
            private void selectAndCopy() {
                selectedDomain = getString(R.string.tv_website_domain_youtube);
                copyDomainToClipboard(selectedDomain);
            }
            @Override
            public void onClick(View v) {
                // The lambda calls this listener's own selectAndCopy; each block below has a
                // separate copy of that method.
                runOnUiThread(() -> selectAndCopy());
            }
        });

        findViewById(R.id.ll_website_facebook1).setOnClickListener(new View.OnClickListener() {
            private void selectAndCopy() {
                selectedDomain = getString(R.string.tv_website_domain_facebook);
                copyDomainToClipboard(selectedDomain);
            }
            @Override
            public void onClick(View v) {
                runOnUiThread(() -> selectAndCopy());
            }
        });

        findViewById(R.id.ll_website_wiki1).setOnClickListener(new View.OnClickListener() {
            private void selectAndCopy() {
                selectedDomain = getString(R.string.tv_website_domain_wiki);
                copyDomainToClipboard(selectedDomain);
            }
            @Override
            public void onClick(View v) {
                runOnUiThread(() -> selectAndCopy());
            }
        });

        // Reads the same resource as ll_website_facebook1, so both rows copy the same domain and
        // show the same toast.
        findViewById(R.id.ll_website_facebook2).setOnClickListener(new View.OnClickListener() {
            private void selectAndCopy() {
                selectedDomain = getString(R.string.tv_website_domain_facebook);
                copyDomainToClipboard(selectedDomain);
            }
            @Override
            public void onClick(View v) {
                runOnUiThread(() -> selectAndCopy());
            }
        });

        findViewById(R.id.ll_website_twitter2).setOnClickListener(new View.OnClickListener() {
            private void selectAndCopy() {
                selectedDomain = getString(R.string.tv_website_domain_twitter);
                copyDomainToClipboard(selectedDomain);
            }
            @Override
            public void onClick(View v) {
                runOnUiThread(() -> selectAndCopy());
            }
        });

        findViewById(R.id.ll_website_instagram2).setOnClickListener(new View.OnClickListener() {
            private void selectAndCopy() {
                selectedDomain = getString(R.string.tv_website_domain_instagram);
                copyDomainToClipboard(selectedDomain);
            }
            @Override
            public void onClick(View v) {
                runOnUiThread(() -> selectAndCopy());
            }
        });

        findViewById(R.id.ll_website_tumblr2).setOnClickListener(new View.OnClickListener() {
            private void selectAndCopy() {
                selectedDomain = getString(R.string.tv_website_domain_tumblr);
                copyDomainToClipboard(selectedDomain);
            }
            @Override
            public void onClick(View v) {
                runOnUiThread(() -> selectAndCopy());
            }
        });

        // Reads the same resource as ll_website_youtube1, so tapping either row gives the same
        // clipboard text.
        findViewById(R.id.ll_website_youtube3).setOnClickListener(new View.OnClickListener() {
            private void selectAndCopy() {
                selectedDomain = getString(R.string.tv_website_domain_youtube);
                copyDomainToClipboard(selectedDomain);
            }
            @Override
            public void onClick(View v) {
                runOnUiThread(() -> selectAndCopy());
            }
        });

        findViewById(R.id.ll_website_netflix3).setOnClickListener(new View.OnClickListener() {
            private void selectAndCopy() {
                selectedDomain = getString(R.string.tv_website_domain_netflix);
                copyDomainToClipboard(selectedDomain);
            }
            @Override
            public void onClick(View v) {
                runOnUiThread(() -> selectAndCopy());
            }
        });

        findViewById(R.id.ll_website_tiktok3).setOnClickListener(new View.OnClickListener() {
            private void selectAndCopy() {
                // Same two steps as the other rows; each tap overwrites selectedDomain, so it
                // always holds only the last choice.
                selectedDomain= getString(R.string.tv_website_domain_tiktok);
                copyDomainToClipboard(selectedDomain);
            }
            @Override
            public void onClick(View v) {
                runOnUiThread(() -> selectAndCopy());
            }
        });

        findViewById(R.id.ll_website_airvuz3).setOnClickListener(new View.OnClickListener() {
            private void selectAndCopy() {
                selectedDomain = getString(R.string.tv_website_domain_airvuz);
                copyDomainToClipboard(selectedDomain);
            }
            @Override
            public void onClick(View v) {
                runOnUiThread(() -> selectAndCopy());
            }
        });

        // Rows whose ids end in 4 each use a resource of their own; no other row copies the same
        // text.
        findViewById(R.id.ll_website_pornhub4).setOnClickListener(new View.OnClickListener() {
            private void selectAndCopy() {
                selectedDomain = getString(R.string.tv_website_domain_pornhub);
                copyDomainToClipboard(selectedDomain);
            }
            @Override
            public void onClick(View v) {
                runOnUiThread(() -> selectAndCopy());
            }
        });

        findViewById(R.id.ll_website_xvideos4).setOnClickListener(new View.OnClickListener() {
            private void selectAndCopy() {
                selectedDomain = getString(R.string.tv_website_domain_xvideos);
                copyDomainToClipboard(selectedDomain);
            }
            @Override
            public void onClick(View v) {
                runOnUiThread(() -> selectAndCopy());
            }
        });

        findViewById(R.id.ll_website_theporndude4).setOnClickListener(new View.OnClickListener() {
            private void selectAndCopy() {
                selectedDomain = getString(R.string.tv_website_domain_theporndude);
                copyDomainToClipboard(selectedDomain);
            }
            @Override
            public void onClick(View v) {
                runOnUiThread(() -> selectAndCopy());
            }
        });

        // Rows whose ids end in 5 follow the same flow, one resource per row.
        findViewById(R.id.ll_website_imdb5).setOnClickListener(new View.OnClickListener() {
            private void selectAndCopy() {
                selectedDomain = getString(R.string.tv_website_domain_imdb);
                copyDomainToClipboard(selectedDomain);
            }
            @Override
            public void onClick(View v) {
                runOnUiThread(() -> selectAndCopy());
            }
        });

        findViewById(R.id.ll_website_rottentomatoes5).setOnClickListener(new View.OnClickListener() {
            private void selectAndCopy() {
                selectedDomain = getString(R.string.tv_website_domain_rottentomatoes);
                copyDomainToClipboard(selectedDomain);
            }
            @Override
            public void onClick(View v) {
                runOnUiThread(() -> selectAndCopy());
            }
        });

        // Adding a row means adding a block like this one and a view with the matching id in the
        // layout; there is no shared table of rows.
        findViewById(R.id.ll_website_laogao6).setOnClickListener(new View.OnClickListener() {
            private void selectAndCopy() {
                selectedDomain = getString(R.string.tv_website_domain_laogao);
                copyDomainToClipboard(selectedDomain);
            }
            @Override
            public void onClick(View v) {
                runOnUiThread(() -> selectAndCopy());
            }
        });

        findViewById(R.id.ll_website_houda6).setOnClickListener(new View.OnClickListener() {
            private void selectAndCopy() {
                selectedDomain = getString(R.string.tv_website_domain_houda);
                copyDomainToClipboard(selectedDomain);
            }
            @Override
            public void onClick(View v) {
                runOnUiThread(() -> selectAndCopy());
            }
        });

        findViewById(R.id.ll_website_zishuo6).setOnClickListener(new View.OnClickListener() {
            private void selectAndCopy() {
                selectedDomain = getString(R.string.tv_website_domain_zishuo);
                copyDomainToClipboard(selectedDomain);
            }
            @Override
            public void onClick(View v) {
                runOnUiThread(() -> selectAndCopy());
            }
        });

        // Last row bound; views in the layout that are not listed here get no click handling from
        // this class.
        findViewById(R.id.ll_website_huanhai6).setOnClickListener(new View.OnClickListener() {
            private void selectAndCopy() {
                selectedDomain = getString(R.string.tv_website_domain_huanhai);
                copyDomainToClipboard(selectedDomain);
            }
            @Override
            public void onClick(View v) {
                runOnUiThread(() -> selectAndCopy());
            }
        });
    }
}
