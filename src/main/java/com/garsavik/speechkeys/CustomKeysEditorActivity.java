/*
 * Lets the user edit the strings of custom keys 1–9 in nine text fields. Those strings are read
 * and saved through the static CustomKeys object, which setCustomKeys must supply before launch.
 * Any pause saves the fields unless cancel was pressed, finishes the activity, and clears a
 * shared-preference flag that onResume sets, so the flag reflects whether the editor is in the
 * foreground. Results go out as a local broadcast, and a receiver is registered only while the
 * activity is resumed.
 */
package com.garsavik.speechkeys;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrerix.customprototypes.CustomKeys;

public class CustomKeysEditorActivity extends AppCompatActivity {
    CloseActivityReceiver broadcastReceiver;
    static CustomKeys customKeys;
    boolean cancelled = false;
    /**
     * Holds a key code, not an index; 0 means no field is focused.
     */
    static int selectedKey = 0;

    public static void setCustomKeys(CustomKeys customKeys){
        CustomKeysEditorActivity.customKeys = customKeys;
    }

    public static void setSelectedKey(int keyCode){
        CustomKeysEditorActivity.selectedKey = keyCode;
    }

    /**
     * Only ever sends true in this class.
     */
    private void sendResult(boolean result){
        Intent intent = new Intent("custom_keys_activity_intent");
        intent.putExtra("custom_keys_activity_result", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Indexes 1–9 map to the fields; any other index gives null.
     */
    private EditText getEditText(int index){
        EditText editText = null;
        switch(index){
            case 1:
                editText = findViewById(R.id.input_k1);
                break;
            case 2:
                editText = findViewById(R.id.input_k2);
                break;
            case 3:
                editText = findViewById(R.id.input_k3);
                break;
            case 4:
                editText = findViewById(R.id.input_k4);
                break;
            case 5:
                editText = findViewById(R.id.input_k5);
                break;
            case 6:
                editText = findViewById(R.id.input_k6);
                break;
            case 7:
                editText = findViewById(R.id.input_k7);
                break;
            case 8:
                editText = findViewById(R.id.input_k8);
                break;
            case 9:
                editText = findViewById(R.id.input_k9);
                break;
        }
        return editText;
    }

    private void populateFields(){
        for(int i=1; i<=9; i++){
            // Example: index 1 reads code 131; key 140 (index 10) has no field.
            getEditText(i).setText(customKeys.getCustomKey(customKeys.toKeyCode(i)));
        }
    }

    private void saveFields(){
        for(int i=1; i<=9; i++){
            // Each save commits and relabels its key on the keyboard view.
            customKeys.saveKey(customKeys.toKeyCode(i), getEditText(i).getText().toString());
        }
        sendResult(true);
    }

    public void focusKey(int index){
        // Example: selectedKey 140 becomes index 10, which has no field, so nothing gets focus.
        if(getEditText(index)!=null) getEditText(index).requestFocus();
    }

    public void handleCancelBtn(View v){
        cancelled = true;
        finish();
    }

    /**
     * finish leads to onPause, which saves again because cancelled is still false.
     */
    public void handleSaveBtn(View v){
        saveFields();
        sendResult(true);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if(customKeys == null) finish();
        setContentView(R.layout.activity_custom_keys_editor);

        // make it look cute
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Example: a 1080-pixel-wide screen gives an 864-pixel window.
        int width = (int)(metrics.widthPixels * 0.8);
        this.getWindow().setLayout(width, WindowManager.LayoutParams.MATCH_PARENT);

        populateFields();
        if(selectedKey!=0){
            focusKey(customKeys.toIndex(selectedKey));
        }
        // Created here but registered only in onResume.
        broadcastReceiver = new CloseActivityReceiver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // no saving if it's cancelled
        if(!cancelled) saveFields();
        // Balances the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        // Finishes on any pause, so leaving the editor never keeps it in the back stack.
        finish();
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putBoolean(getString(R.string.key_is_edit_activity_active), false)
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens for the "local_acitivity_broadcast" action, spelled exactly as written.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("local_acitivity_broadcast"));
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putBoolean(getString(R.string.key_is_edit_activity_active), true)
                .commit();
    }
}
