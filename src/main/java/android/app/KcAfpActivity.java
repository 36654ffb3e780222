/*
 * Extends Activity with softkey bar and menu title accessors. As written, the getters return null
 * and the setters return false without storing anything.
 */
package android.app;

import com.galmerio.fp.view.SoftkeyBar;

public class KcAfpActivity extends Activity {
    public SoftkeyBar getSoftkeyBar(){ return null; }
    public boolean setFirstMenuTitle(String title){ return false; }
    public boolean setSecondMenuTitle(String title){ return false; }
    public String getFirstMenuTitle(){ return null; }
    public String getSecondMenuTitle(){ return null; }
}
