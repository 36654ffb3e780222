/*
 * Static helpers grouped together. sendMail copies the log zip to the app's external files
 * directory on a background task, exposes it through FileProvider and opens a mail chooser, with a
 * progress dialog shown meanwhile. Emergency contacts are saved to and read from shared
 * preferences as Gson JSON. Sub-LCD notifications go through the device's SubLcdManager. logOut
 * clears the stored account keys and restarts the services. encryptIt uses DES keyed by the
 * password held in DataStore.
 */
package com.prireria.logic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.telephony.ServiceState;
import android.text.TextUtils;
import android.util.Base64;

import com.galmerio.basicphone.sublcd.api.SubLcdManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prireria.R;
import com.prireria.entities.ContactModel;
import com.prireria.entities.RoundedDrawable;
import com.prireria.logic.application.SEAApplication;
import com.prireria.logic.data.DataStore;
import com.prireria.logic.logger.Log;
import com.prireria.logic.receiver.CallsReceiver;
import com.prireria.logic.senddata.sms.GeneralSms;
import com.prireria.logic.sensors.Detector;
import com.prireria.logic.service.AlertManagerService;
import com.prireria.logic.service.AuthorizeCheckerService;
import com.prireria.ui.MainActivityBase;
import com.prireria.ui.base.AppCompatActivityBase;
import com.prireria.ui.base.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import jp.galmerio.sublcd.SubLcdNotificationExtender;

public class UtilsBase {

    private static final String LOG_NAME = "log.zip";
    private static final String GALMERIO_MODEL_NAME1 = "e6830";
    private static final String GALMERIO_MODEL_NAME2 = "e6833";

    public static void sendMail(final Activity activity) {
        // While external storage is shared to a host over USB, the method returns at once and no
        // dialog or task is created.
        if (Environment.MEDIA_SHARED.equals(Environment.getExternalStorageState())) {
            return;
        }

        // The dialog cannot be cancelled, so it stays up until onPostExecute or onCancelled
        // dismisses it.
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.creating_log));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@company.example" });
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.creating_log_msg));
                emailIntent.setType("message/rfc822");

                HashMap<String, File> fileHashMap = Log.getAttachmentsLog(LOG_NAME);
                File file = fileHashMap.get("zip");
                // The log is copied from the internal file named LOG_NAME to external storage,
                // because FileProvider can only serve paths its provider configuration exposes.
                File newFile = copyFileToExternal(activity, LOG_NAME);
                if (newFile == null) {
                    // cancel makes AsyncTask call onCancelled instead of onPostExecute, so the
                    // dialog is still dismissed.
                    cancel(true);
                    return null;
                }
                // The authority string must match the FileProvider declared in the manifest, or
                // getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(activity, "com.my_fileprovider", newFile);
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                
                // The target app is not known until the user picks one, so every app that can
                // handle the send intent is granted access to the uri.
                List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // The chooser result comes back to the activity's onActivityResult with request
                // code 22.
                activity.startActivityForResult(Intent.createChooser(emailIntent, "Send Mail"), 22);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }.execute();

        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).setDialog(dialog);
        }
    }

    public static void parseAppSettings() {

    }

    /**
     * Crops the centre square before rounding. A 200x100 bitmap is wider than tall, so squareSize
     * is 100 and the crop starts at x = (200-100)/2 = 50. A square bitmap takes the else branch
     * with offset 0 and is kept whole.
     */
    public RoundedDrawable createRoundedDrawable(Bitmap bitmap) {
        int squareSize;
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();

        if (width > height) {
            squareSize = height;
            bitmap = Bitmap.createBitmap(bitmap, (width - height) / 2, 0, squareSize, squareSize);
        } else {
            squareSize = width;
            bitmap = Bitmap.createBitmap(bitmap, 0, (height - width) / 2, squareSize, squareSize);
        }

        return new RoundedDrawable(bitmap);
    }

    private static File copyFileToExternal(Activity activity, String fileName) {
        
        // If getExternalFilesDir returns null, File.createTempFile falls back to the default
        // temporary directory.
        File documentsDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        File newFile = null;

        try {
            // createTempFile makes a new uniquely named log*.zip on every call, so an earlier copy
            // is never overwritten.
            newFile = File.createTempFile("log", ".zip", documentsDir);
        } catch (IOException e) {
            // If creation fails, newFile stays null, new FileOutputStream then throws in the block
            // below, and the method returns null.
            e.printStackTrace();
        }

        OutputStream outputStream = null;
        InputStream inputStream = null;

        try {
            inputStream = activity.openFileInput(fileName);
            outputStream = new FileOutputStream(newFile);
            // The copy runs in 1024-byte chunks until read returns -1 at end of file.
            byte[] buf = new byte[1024];
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            inputStream.close();
            outputStream.close();
        } catch (Exception e) {
            Log.e("contactUs", "failed to copy file", e);
            // A copy that failed partway still closes the streams it opened.
            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (IOException ignored) {
            }
            return null;
        }
        return newFile;
    }

    @SuppressWarnings("unchecked")
    public static <T> T uncheckedCast(Object obj) {
        // Nothing is checked here; a wrong type only surfaces as a ClassCastException where the
        // caller uses the result as T.
        return (T)obj;
    }

    public static void storeListToSharedPrefs(SharedPreferences sharedPrefs, ArrayList<ContactModel> list, String prefsKey) {
        Gson gson = new Gson();
        String json = gson.toJson(list);
        // commit writes synchronously, so a read that follows sees the new list.
        sharedPrefs.edit().putString(prefsKey, json).commit();
    }

    /**
     * Returns null when the key is missing or holds an empty string. Otherwise the list is sorted
     * in ContactModel's natural order before it is returned.
     */
    public static ArrayList<ContactModel> getEmergencyContacts(SharedPreferences sharedPrefs, String prefsKey) {

        ArrayList<ContactModel> contactList=null;

        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // ContactModel objects rather than plain maps.
        Type type = new TypeToken<ArrayList<ContactModel>>() {
        }.getType();

        // Get contact list from SharedPrefs
        String json = sharedPrefs.getString(prefsKey, "");

        // if we have contact list object, parse json
        if (!json.equals("")) {
            Gson gson = new Gson();
            contactList = gson.fromJson(json, type);
        }

        // Order Emergency Contact list
        if (contactList != null)
            Collections.sort(contactList);

        return contactList;
    }

    private void sendMessage(Context context, MainActivityBase.MessageType messageType, boolean isSms, String filePath) {
        String msgText = null;
        // For SMS the message type supplies its own string id. Otherwise only TAKEN_CARE and
        // MISTAKE set a text, and any other type leaves msgText null.
        if (isSms) {
            msgText = context.getString(messageType.getMessageId());
        } else {
            switch (messageType) {
                case TAKEN_CARE:
                    msgText = context.getString(R.string.cancel_message_choose_abort_message_activity);
                    break;

                case MISTAKE:
                    msgText = context.getString(R.string.abort_message_choose_abort_message_activity);
                    break;
            }
        }

        GeneralSms generalSms = new GeneralSms(context, msgText, filePath);
        // A false result from runRequest is reported to the user as a no-network toast.
        if (!generalSms.runRequest()) {
            Utils.showNoNetworkToast(context);
        }
    }

    public static boolean isAvailableToSend() {
        // Reads the last service state stored under CallsReceiver.SERVICE_STATE_KEY. With nothing
        // stored the default is STATE_IN_SERVICE, so this returns true until a different state has
        // been recorded.
        return SEAApplication.getInstance().getSharedData().getInt(CallsReceiver.SERVICE_STATE_KEY, ServiceState.STATE_IN_SERVICE)
                == ServiceState.STATE_IN_SERVICE;
    }

    public static int getDefaultSensitivity() {
        return Detector.SENSITIVITY_MEDIUM;
    }

    /**
     * Shows the three lines on the sub-LCD under the id lcdLine for period; devices without a
     * sub-LCD only log.
     */
    public static void notifyLcdWithThreeLines(Context context, String messageLine1, String messageLine2, String messageLine3, int lcdLine, int period) {
        SubLcdNotificationExtender extender = new SubLcdNotificationExtender(context)
                .setTitle(messageLine1)
                .setText(messageLine2)
                .setDisplayPerson(messageLine3)
                .setDuration(period);
        // Android requires a small icon on a notification before it can be posted, so one is set
        // even though the extender carries the text.
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.notification_icon)
                .extend(extender)
                .build();
        new SubLcdManager(context).notify(lcdLine, notification);
    }

    public static void subLcdManagerCancelAll(Context context) {
        new SubLcdManager(context).cancelAll();
    }

    /**
     * The positive button calls listener, the negative one only closes the dialog. Callers pass
     * resetAllActivities false, so it is not used.
     */
    public static void showActivateAlertDialog(Context context, String title, String message, DialogInterface.OnClickListener listener, String posBtnKey, String negBtnKey, boolean resetAllActivities) {
        // show both builds and displays the dialog, and the shown instance is what gets handed to
        // the activity.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(posBtnKey, listener)
                .setNegativeButton(negBtnKey, null)
                .show();
        if (context instanceof AppCompatActivityBase) {
            ((AppCompatActivityBase) context).setDialog(dialog);
        }
    }

    public static void logOut(Context context) {
        // The detector and data store are torn down first. The account keys are then removed and
        // committed synchronously before any service is started.
        Detector.destory();
        DataStore.getInstance().destory();
        SharedPreferences.Editor genericEditor = SEAApplication.getInstance().getSharedData().edit();
        genericEditor.remove("isUserActivate");
        genericEditor.remove("PhoneDeviceNumber");
        genericEditor.remove("IsConsumerUser").remove("UserName").remove("Password")
                .remove("FirstName").remove("LastName").remove("BILLING_ACTIVATE").remove("REGISTRATION_DATE")
                .remove("isOnBoardingCompleted").remove("ShowLockscreenPopup");
        genericEditor.commit();

        AuthorizeCheckerService.startService(context, 2);
        // During an active alert the alert service is told to stop it; otherwise it gets -1, the
        // same value restartServices passes.
        if (AlertManagerService.inAlert())
            AlertManagerService.startService(context, AlertManagerService.STOP_ALERT);
        else
            AlertManagerService.startService(context, -1);


    }


    public static void restartServices(Context context) {
        AuthorizeCheckerService.startService(context, -1);
        AlertManagerService.startService(context, -1);
    }

    public static boolean isGalmerioBuild() {
        return isContainsGalmerioModelName();
    }

    private static boolean isContainsGalmerioModelName() {
        // Build.MODEL is lowercased before matching, so a model string containing "E6833" in any
        // case, for example "XX-E6833", returns true.
        return Build.MODEL.toLowerCase().contains(GALMERIO_MODEL_NAME1)
                || Build.MODEL.toLowerCase().contains(GALMERIO_MODEL_NAME2);
    }

    public static String encryptIt(String value) {

        // Null or empty input is returned unchanged, without being encrypted.
        if (TextUtils.isEmpty(value))
            return value;

        try {
            if (DataStore.getInstance().password()==null)
                return "";
            // DESKeySpec takes the first 8 bytes of the password's UTF-8 encoding, so a longer
            // password only contributes its first 8 bytes to the key.
            DESKeySpec keySpec = new DESKeySpec(DataStore.getInstance().password().getBytes(
                    "UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(keySpec);

            byte[] clearText = value.getBytes("UTF8");
            // Cipher is not thread safe
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, key);

            // Base64.DEFAULT breaks the output into lines and ends it with a newline, so a caller
            // that compares or decodes the string must allow for those characters.
            return Base64.encodeToString(cipher.doFinal(clearText), Base64.DEFAULT);

        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        // Nothing could be encrypted (a key shorter than DES needs, for one), so the plain value
        // is not handed back either.
        return "";
    }

}
