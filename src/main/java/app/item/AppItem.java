/*
 * Holds the data for one app entry (its icon, label and package name, plus a few flags). Each
 * value is exposed both as a public field and through a matching getter and setter, and neither
 * path runs any checks or side effects.
 */
package app.item;

import android.graphics.drawable.Drawable;

/**
 * 单个应用条目
 */

public class AppItem {
     public Drawable icon;
     public String label;
     public String packageName;
     public boolean systemApp;
     /**
      * New items start enabled, unchecked and changeable. systemApp starts false, and icon, label
      * and packageName stay null until set.
      */
     public boolean enabled = true;
     public boolean checked = false;
     public boolean changeable = true;
    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isSystemApp() {
        return systemApp;
    }

    public boolean isChangeable() {
        return changeable;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSystemApp(boolean systemApp) {
        this.systemApp = systemApp;
    }

    public void setChangeable(boolean changeable) {
        this.changeable = changeable;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
