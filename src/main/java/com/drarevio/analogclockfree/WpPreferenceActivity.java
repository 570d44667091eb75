/*
 * Shows the settings screen for the preferences file named by WpService.SHARED_PREFS_NAME and
 * applies presets and image choices to it. Picking a preset writes a whole set of clock settings
 * in one commit, sets the preset list back to "None" and reloads the screen so its widgets show
 * the stored values. Clicking the gallery item clears its stored value and opens an image picker,
 * and onActivityResult stores the chosen image's URI under that key. The change listener added in
 * onCreate is removed in onDestroy, and the click listeners have to be attached again each time
 * the screen is rebuilt.
 */
package com.drarevio.analogclockfree;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.widget.Toast;

/**
 * Implements the preferences of this app.
 */
public class WpPreferenceActivity extends PreferenceActivity
                    implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener
{
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The file name must be set before addPreferencesFromResource, so that the preferences
        // built from the XML read and write that file and not the default one.
        getPreferenceManager().setSharedPreferencesName(WpService.SHARED_PREFS_NAME);
        addPreferencesFromResource(R.xml.preference_screen);

        // react to preset selection
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(
                this);
        // These three keys must be on the preference screen, because findPreference returns null
        // for a key it cannot find.
        findPreference("choosegalleryimage").setOnPreferenceClickListener(this);
        findPreference("choosedefaultimage").setOnPreferenceClickListener(this);
        findPreference("refreshlicense").setOnPreferenceClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // This matches the registration in onCreate, so no change callbacks reach the activity
        // after it is destroyed.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(
                this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The listener runs for every key that changes, including each key written by the preset
        // branches below, but only "presets" is handled. Calling setValue("None") changes
        // "presets" again, so this method runs a second time with "None". That value matches no
        // branch, but the screen is still rebuilt.
        if (key.equals("presets")) { //handle the preset selection
            // 1. load shared preferences to editor
            SharedPreferences customSharedPreference = getPreferenceManager()
                .getSharedPreferences();
            SharedPreferences.Editor editor = customSharedPreference.edit();
            // 2. retrieve selected preset
            String preset = sharedPreferences.getString("presets", "Default");
            // 3. change settings in editor according to selected preset
            if (preset.equals("Default")) {
                // Every preset writes the same keys. Zoom and the style names are stored as
                // strings, and colours as ARGB ints in the form 0xAARRGGBB, so 0xFF222222 is an
                // opaque dark grey.
                editor.putString("zoom", "6");
                editor.putString("clockface", "Gradient");
                editor.putInt("clockfacecolor", 0xFF222222);
                editor.putString("hourminutehand", "Rectangular Thin");
                editor.putInt("hourminutehandcolor", 0xFF000000);
                editor.putString("secondhand", "Thin");
                editor.putInt("secondhandcolor", 0xFFaa0000);
                editor.putString("scale", "Ring");
                editor.putInt("scalecolor", 0xFF000000);
                editor.putString("scalenumber", "Typewriter");
                editor.putInt("scalenumbercolor", 0xFF000000);
                editor.putString("watchcase", "Flat");
                editor.putBoolean("shadow", true);
                editor.putBoolean("dayofweek", true);
                editor.putBoolean("dayofmonth", true);
                editor.putBoolean("gloss", true);
                editor.putBoolean("transparency", false);
                editor.putInt("offsetX", 0);
                editor.putInt("offsetY", 0);
                // The preset values are committed before "presets" is reset, so listeners see
                // the new settings.
                editor.commit();
                ((ListPreference) findPreference("presets")).setValue("None");
            }
            else if (preset.equals("Station Clock")) {
                editor.putString("zoom", "4");
                editor.putString("clockface", "Gradient");
                editor.putInt("clockfacecolor", 0xFF222222);
                editor.putString("hourminutehand", "Rectangular Thick");
                editor.putInt("hourminutehandcolor", 0xFF000000);
                editor.putString("secondhand", "Round");
                editor.putInt("secondhandcolor", 0xFFaa0000);
                editor.putString("scale", "Bar");
                editor.putInt("scalecolor", 0xFF000000);
                editor.putString("scalenumber", "None");
                editor.putInt("scalenumbercolor", 0xFF000000);
                editor.putString("watchcase", "None");
                editor.putBoolean("shadow", true);
                editor.putBoolean("dayofweek", true);
                editor.putBoolean("dayofmonth", true);
                editor.putBoolean("gloss", true);
                editor.putBoolean("transparency", false);
                // The offsets are stored as ints and zoom as a string. Readers must use the
                // matching getter, because SharedPreferences throws ClassCastException when a key
                // is read as a different type.
                editor.putInt("offsetX", 130);
                editor.putInt("offsetY", 200);
                editor.commit();
                ((ListPreference) findPreference("presets")).setValue("None");
            }
            else if (preset.equals("Night")) {
                editor.putString("choosedefaultimage","Dummy"); // dummy to make sure that commit is not ignored as "no change"
                editor.commit();
                // The first commit stored "Dummy", so this "None" differs from what is stored, and
                // the commit below reports "choosedefaultimage" as changed even if it was already
                // "None".
                editor.putString("choosedefaultimage","None");
                editor.putString("zoom", "8");
                editor.putString("clockface", "None");
                editor.putInt("clockfacecolor", 0xFF222222);
                editor.putString("hourminutehand", "Rectangular Thin");
                editor.putInt("hourminutehandcolor", 0xFFFFFFFF);
                editor.putString("secondhand", "Thin");
                editor.putInt("secondhandcolor", 0xFF0000aa);
                editor.putString("scale", "Dot Hour");
                editor.putInt("scalecolor", 0xFFFFFFFF);
                editor.putString("scalenumber", "None");
                editor.putInt("scalenumbercolor", 0xFF000000);
                editor.putString("watchcase", "None");
                editor.putBoolean("shadow", false);
                editor.putBoolean("dayofweek", false);
                editor.putBoolean("dayofmonth", false);
                editor.putBoolean("gloss", false);
                editor.putBoolean("transparency", false);
                editor.putInt("offsetX", 0);
                editor.putInt("offsetY", -50);
                editor.commit();
                ((ListPreference) findPreference("presets")).setValue("None");
            }
            else if (preset.equals("Colorful")) {
                editor.putString("zoom", "7");
                editor.putString("clockface", "Gradient");
                editor.putInt("clockfacecolor", 0xFFc14502);
                editor.putString("hourminutehand", "Triangular");
                editor.putInt("hourminutehandcolor", 0xFFc4640d);
                editor.putString("secondhand", "Triangular");
                editor.putInt("secondhandcolor", 0xFF0009bd);
                editor.putString("scale", "Dot");
                editor.putInt("scalecolor", 0xFF1c6700);
                editor.putString("scalenumber", "Alternative");
                editor.putInt("scalenumbercolor", 0xFF890095);
                editor.putString("watchcase", "3D");
                editor.putBoolean("shadow", true);
                editor.putBoolean("dayofweek", false);
                editor.putBoolean("dayofmonth", false);
                editor.putBoolean("gloss", true);
                editor.putBoolean("transparency", false);
                editor.putInt("offsetX", 0);
                editor.putInt("offsetY", -50);
                editor.commit();
                ((ListPreference) findPreference("presets")).setValue("None");
            }
            // The screen is loaded again, so that its lists and check boxes show the stored
            // values and choosing the value a list held before the preset still counts.
            setPreferenceScreen(null);
            // This creates new preference objects, so the click listeners set in onCreate no
            // longer apply and are set again on the following three lines.
            addPreferencesFromResource(R.xml.preference_screen);
            findPreference("choosegalleryimage").setOnPreferenceClickListener(this);
            findPreference("choosedefaultimage").setOnPreferenceClickListener(this);
            findPreference("refreshlicense").setOnPreferenceClickListener(this);
        }

    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals("choosegalleryimage")) {
            SharedPreferences customSharedPreference = getPreferenceManager()
                    .getSharedPreferences();
            SharedPreferences.Editor editor = customSharedPreference.edit();
            // Clearing the key first means that picking the same image as last time still changes
            // the value from "" to its URI, so listeners are told again.
            editor.putString("choosegalleryimage", "");
            editor.commit();
            // The picker opens on external storage content, where the user's photos are; request
            // code 1 is matched in onActivityResult.
            Toast.makeText(getBaseContext(), "Select Image ", Toast.LENGTH_LONG).show();
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(photoPickerIntent, 1);
        }
        else if (preference.getKey().equals("choosedefaultimage")) {
            // Writing an empty value tells listeners that the default image was chosen; after the
            // first click no change is reported, because the value is already empty. It is set
            // through the list, so that choosing the same picture again still counts as a change.
            ((ListPreference) preference).setValue("");
        }
        // Returning true marks the click as handled for every preference this listener is attached
        // to.
        return true;
        
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 

        // Only request code 1, the image picker, is handled here, and results for any other code
        // are ignored.
        switch(requestCode) { 
        case 1:
            // If the user cancels, nothing is written and the key keeps the empty value stored
            // when the item was clicked.
            if(resultCode == RESULT_OK){  
                Uri selectedImage = imageReturnedIntent.getData();
                SharedPreferences customSharedPreference = getPreferenceManager()
                        .getSharedPreferences();
                SharedPreferences.Editor editor = customSharedPreference.edit();
                // The content URI is stored as text, so a reader has to turn it back into a Uri,
                // for example with Uri.parse, before loading the image.
                editor.putString("choosegalleryimage", selectedImage.toString());
                editor.commit();
            }
        }
    }
}
