/*
 * Re-reads a layout's compiled XML alongside a view tree already inflated from it, and for each
 * recognised widget tag collects that tag's resource ids and updates the matching child view.
 * Where suffixed drawables exist, images and backgrounds are swapped for StateListDrawables, and
 * text, hint and switch labels are reloaded through PicoUtils.replaceKeyPhrasesWithAppInfo. The
 * layoutParser method handles one tag at a time, calling handelImages and then handleStrings, and
 * calls itself for include layouts using the same root view. The menuParser method does a similar
 * pass over a menu resource, matching title attributes to menu items by their position.
 */
package com.oblezo.android.pico.resource;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.mvutil.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LayoutManager {
    private static final String TAG = "LayoutManager";
    private Context context;

    /**
     * Each constant pairs a suffix appended to a drawable key with the state set passed to
     * StateListDrawable.addState; a negated attribute, as in DISABLED, matches only when that
     * state is absent. addViewStates adds states in declaration order, and StateListDrawable uses
     * the first matching set, so SELECTED_PRESSED is listed ahead of SELECTED and PRESSED.
     */
    public enum StateListDrawableType  {
        SELECTED_PRESSED("pressed", new int[] {
                android.R.attr.state_selected, android.R.attr.state_pressed}), SELECTED("selected",
                new int[] {android.R.attr.state_selected}), PRESSED("pressed",
                new int[] {android.R.attr.state_pressed}), DISABLED("disabled", new int[] {
                -android.R.attr.state_enabled}), ENABLED("enabled", new int[] {
                android.R.attr.state_enabled}), CHECKED("checked", new int[] {
                android.R.attr.state_checked});

        private final String name;
        private final int[] typeid;
        StateListDrawableType(String s, int[] id) {
            this.name = s;
            this.typeid = id;
        }

        public String getName() {
            return name;
        }
        public int[] getTypeid() {
            return typeid;
        }
    }

    public enum LayoutViewType {
        TEXT_VIEW, EDIT_TEXT, CHECK_BOX, SWITCH, IMAGE_BUTTON, IMAGE_VIEW, BUTTON, INCLUDE, OTHER
    }

    /**
     * The switch is case-sensitive, so callers lowercase the tag name first: "ImageView" becomes
     * "imageview" and maps to IMAGE_VIEW, while "LinearLayout" falls through to OTHER.
     */
    public static LayoutViewType getLayoutViewTypeFromString(String type) {

        LayoutViewType r = LayoutViewType.OTHER;
        // A switch on a null String throws NullPointerException, so null is turned into OTHER here
        // before it reaches the switch.
        if (type == null || type.equals("")) {
            return r;
        }

        switch (type) {
            case "textview":
                r = LayoutViewType.TEXT_VIEW;
                break;
            case "edittext":
                r = LayoutViewType.EDIT_TEXT;
                break;
            case "imagebutton":
                r = LayoutViewType.IMAGE_BUTTON;
                break;
            case "imageview":
                r = LayoutViewType.IMAGE_VIEW;
                break;
            case "button":
                r = LayoutViewType.BUTTON;
                break;
            case "checkbox":
                r = LayoutViewType.CHECK_BOX;
                break;
            case "switch":
                r = LayoutViewType.SWITCH;
                break;
            case "include":
                r = LayoutViewType.INCLUDE;
                break;
        }

        return r;
    }

    /**
     * If no view is given, the layout is inflated with no parent, but that new view is then only
     * used for lookups inside this call. Parser errors and IO errors are rethrown as unchecked
     * RuntimeExceptions.
     */
    public static void layoutParser(View view, int RlayoutId) {

        if (null == view) {
            LayoutInflater inflater = (LayoutInflater) AndroidAdapter.getContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(RlayoutId, null);
        }

        // The key is set only on an untagged root, so recursive calls for include layouts keep the
        // outer layout's key.
        if (view.getTag() == null) {

            view.setTag(ResourceManager.getInstance().getRLayoutKey(RlayoutId));
            Log.d(TAG,"Start Layout: "+ResourceManager.getInstance().getRLayoutKey(RlayoutId));

        }

        // The raw XML of the same resource is walked here, while the view tree is only used for
        // findViewById lookups by id.
        XmlResourceParser xml = AndroidAdapter.getContext().getResources().getXml(RlayoutId);
        ViewAttributeObject viewAttribute = null;
        try {
            int eventType = xml.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    LayoutViewType type = getLayoutViewTypeFromString(xml.getName()
                            .toLowerCase());

                    // A fresh attribute object is made for each recognised tag, so values from one
                    // widget never carry over to the next.
                    if (type != LayoutViewType.OTHER) {
                        viewAttribute = new ViewAttributeObject();
                        viewAttribute.view = view;
                        viewAttribute.layoutViewType = type;
                        // getAttributeResourceValue returns -1 when an attribute is a literal
                        // rather than a resource reference. For example, text="Hello" yields -1,
                        // which the later "> 0" checks then skip.
                        for (int i = 0; i < xml.getAttributeCount(); i++) {

                            switch (xml.getAttributeName(i).toLowerCase()) {

                                case "background":
                                    viewAttribute.background = xml
                                            .getAttributeResourceValue(i, -1);
                                    break;
                                case "src":
                                    viewAttribute.src = xml.getAttributeResourceValue(i, -1);
                                    break;
                                case "text":
                                    viewAttribute.text = xml.getAttributeResourceValue(i, -1);

                                    break;
                                case "texton":
                                    viewAttribute.texton = xml.getAttributeResourceValue(i, -1);
                                    break;
                                case "textoff":
                                    viewAttribute.textoff = xml.getAttributeResourceValue(i, -1);
                                    break;
                                case "hint":
                                    viewAttribute.hint = xml.getAttributeResourceValue(i, -1);
                                    break;
                                case "id":
                                    viewAttribute.id = xml.getAttributeResourceValue(i, -1);
                                    break;
                                // The recursion runs in the middle of this attribute loop, so the
                                // included layout's widgets are handled before the include tag's
                                // remaining attributes are read.
                                case "layout":
                                    viewAttribute.layout = xml.getAttributeResourceValue(i, -1);
                                    // found an include. Send this sub-view back into the parser
                                    // keeping the same view as the root.
                                    layoutParser(view, viewAttribute.layout);
                                    break;
                                // Only background and src are taken from the style, and only when
                                // they resolve to an id above 0. An explicit background or src
                                // attribute read after style in attribute order overwrites the
                                // style's value again.
                                case "style":
                                    viewAttribute.style = xml.getAttributeResourceValue(i, -1);

                                    int[] attrs = new int[] { android.R.attr.background,
                                            android.R.attr.src };

                                    TypedArray ta = AndroidAdapter.getContext()
                                            .obtainStyledAttributes(viewAttribute.style, attrs);
                                    int styleBackground = ta.getResourceId(0, -1);
                                    int styleSrc = ta.getResourceId(1, -1);
                                    if (styleBackground > 0) {
                                        viewAttribute.background = styleBackground;

                                    }
                                    if (styleSrc > 0) {
                                        viewAttribute.src = styleSrc;

                                    }

                                    // The TypedArray from obtainStyledAttributes must be recycled
                                    // once its values have been read.
                                    ta.recycle();

                                    break;
                            }
                        }

                        // Both handlers run only after every attribute of the tag is read, so id,
                        // style and text are all known by then whatever their order.
                        handelImages(viewAttribute.view, viewAttribute);
                        handleStrings(viewAttribute.view, viewAttribute);
                    }
                }

                eventType = xml.next();
            }
        } catch (XmlPullParserException xppe) {
            throw new RuntimeException("Cannot parse XML");
        } catch (IOException ioe) {
            throw new RuntimeException("Cannot parse XML");
        } finally {
            // Closing in finally releases the parser on success and on both error paths.
            xml.close();
        }
    }

    // look for selected state, pressed state, etc
    // assumes xxx is the base. Looks for xxx_pressed, xxx_checked etc
    private static void handelImages(View view, ViewAttributeObject viewAttribute) {

        String key_src = ResourceManager.getInstance().getRDrawableKey(viewAttribute.src);
        String key_background = ResourceManager.getInstance().getRDrawableKey(
                viewAttribute.background);

        // Suffixed states are added before the default entry. The empty state set matches
        // anything, so it is used only when no specific state matches. For example, with drawables
        // "btn" and "btn_pressed" the list becomes pressed→btn_pressed, then []→btn.
        if (viewAttribute.src > 0) {
            StateListDrawable states = new StateListDrawable();

            boolean found = addViewStates(key_src, states);

            // add default image
            states.addState(new int[] {}, ContextCompat.getDrawable(
                    AndroidAdapter.getContext(), viewAttribute.src));

            // The view is replaced only if at least one suffixed drawable was found and the tag
            // had an id, so widgets with no state variants keep their inflated drawable.
            if (found && viewAttribute.id > 0) {
                View view1 = view.findViewById(viewAttribute.id);

                switch (viewAttribute.layoutViewType) {
                    case IMAGE_BUTTON:
                    case IMAGE_VIEW:
                        ((ImageView) view1).setImageDrawable(states);
                        break;

                    default:
                        break;
                }
            }
        }

        // The background follows the same steps as src, and Button views are also handled here.
        if (viewAttribute.background > 0) {
            StateListDrawable states = new StateListDrawable();

            boolean found = addViewStates(key_background, states);

            // add default image
            states.addState(new int[] {}, ContextCompat.getDrawable(
                    AndroidAdapter.getContext(), viewAttribute.background));

            if (found && viewAttribute.id > 0) {
                View view1 = view.findViewById(viewAttribute.id);

                switch (viewAttribute.layoutViewType) {
                    case IMAGE_BUTTON:
                    case IMAGE_VIEW:
                        ((ImageView) view1).setBackground(states);
                        break;

                    case BUTTON:
                        ((Button) view1).setBackground(states);
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * For each enum constant the method builds key + "_" + suffix (for example "btn_disabled"),
     * looks up its drawable id, and adds a state when the id is above 0. It returns true if any
     * state was added.
     */
    private static boolean addViewStates(String key, StateListDrawable states) {
        boolean found = false;
        for (StateListDrawableType stateListDrawableType : StateListDrawableType.values()) {
            String updatedKey = key + "_" + stateListDrawableType.getName();
            int resource = ResourceManager.getInstance().getRDrawableValue(updatedKey);
            if (resource > 0) {
                found = true;

                states.addState(stateListDrawableType.getTypeid(), ContextCompat.getDrawable(
                        AndroidAdapter.getContext(), resource));
            }

        }

        return found;
    }

    /**
     * Without an id there is no way to find the child view, so nothing is changed.
     */
    private static void handleStrings(View view, ViewAttributeObject viewAttribute) {
        if (viewAttribute.id <= 0) {
            return;
        }
        // Any failure, such as a missing view or a failed cast, is logged and ends only this tag's
        // string handling, and the layout parse carries on.
        try {
            View view1;
            switch (viewAttribute.layoutViewType) {
                case TEXT_VIEW:
                case EDIT_TEXT:
                case IMAGE_BUTTON:
                case CHECK_BOX:
                case BUTTON:
                    String result;

                    view1 = (View) view.findViewById(viewAttribute.id);
                    Log.d(TAG,
                            "Start Layout: Create view type:" + viewAttribute.layoutViewType +
                                    " id: " + LayoutManager.getViewID(view1.toString()));

                    // Each string is loaded from its resource, passed through
                    // PicoUtils.replaceKeyPhrasesWithAppInfo, and then set; literal text (-1) or
                    // an absent attribute (0) is left as inflated.
                    if (viewAttribute.text > 0) {
                        String stringID = AndroidAdapter.getContext().getString(viewAttribute.text);
                        result = PicoUtils.replaceKeyPhrasesWithAppInfo(stringID);

                        ((TextView) view1).setText(result);
                    }
                    if (viewAttribute.hint > 0) {
                        String stringID = AndroidAdapter.getContext().getString(viewAttribute.hint);
                        result = PicoUtils.replaceKeyPhrasesWithAppInfo(stringID);
                        ((TextView) view1).setHint(result);
                    }

                    break;

                // For switches only the on and off labels are replaced, while the text attribute
                // is only logged.
                case SWITCH:

                    Log.d(TAG, "Switch 2");
                    Switch stringSwitch = (Switch) view.findViewById(viewAttribute.id);

                    String updatedText;

                    Log.d(TAG, "stringID: " + viewAttribute.text);

                    if (viewAttribute.texton > 0) {
                        String str = AndroidAdapter.getContext()
                                .getString(viewAttribute.texton);
                        updatedText = PicoUtils.replaceKeyPhrasesWithAppInfo(str);
                        Log.d(TAG, "updatedText: " + updatedText);
                        stringSwitch.setTextOn(updatedText);
                    }

                    if (viewAttribute.textoff > 0) {
                        String str = AndroidAdapter.getContext().getString(
                                viewAttribute.textoff);
                        updatedText = PicoUtils.replaceKeyPhrasesWithAppInfo(str);
                        Log.d(TAG, "updatedText: " + updatedText);
                        stringSwitch.setTextOff(updatedText);
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "error in handleStrings:  " + e);
            return;

        }
    }

    /**
     * The method returns the text after the last ":id/", minus the final character. For example,
     * "...app:id/login}" gives "login", and a string without ":id/" comes back unchanged.
     */
    private static String getViewID(String string) {
        int startIndex = string.lastIndexOf(":id/");
        if (null != string && startIndex != -1) {
            string = string.substring(startIndex + 4, string.length() - 1);
        }

        return string;
    }

    /**
     * wrapper for inflate, passing in null as parent
     */
    public static View inflateAndParse(int RlayoutId) {
        return LayoutManager.inflateAndParse(RlayoutId, null);
    }

    /**
     * When the parent is not null, LayoutInflater.inflate attaches the layout and returns the
     * parent, so layoutParser then searches the whole parent for the layout's ids.
     */
    public static View inflateAndParse(int RlayoutId, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) AndroidAdapter.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(RlayoutId, parent);
        LayoutManager.layoutParser(view, RlayoutId);

        return view;
    }

    /**
     * These fields hold one tag's resource ids. A value of 0 means the attribute was absent and -1
     * means it was present but not a resource reference, so both fail the "> 0" checks used
     * everywhere.
     */
    public static class ViewAttributeObject {
        public View view = null;
        public LayoutViewType layoutViewType = LayoutViewType.OTHER;
        public int id = 0;
        public int text = 0;
        public int hint = 0;
        public int background = 0;
        public int src = 0;
        public int style = 0;
        public int texton = 0;
        public int textoff = 0;
        public int layout = 0;

    }

    /**
     * The nth title attribute in document order is applied to menu.getItem(n), so the menu must
     * already hold its items in the same order as this resource.
     */
    public static void menuParser(Menu menu, int RlayoutId) {

        XmlResourceParser xml = AndroidAdapter.getContext().getResources().getXml(RlayoutId);
        try {
            int stringIndex = 0;
            int eventType = xml.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = xml.getName().toLowerCase();

                    for (int i = 0; i < xml.getAttributeCount(); i++) {
                        String name2 = xml.getAttributeName(i).toLowerCase();

                        if (name2.equals("title")) {

                            int stringValue = xml.getAttributeResourceValue(i, -1);
                            if (stringValue > 0) {
                                String stringID = AndroidAdapter.getContext().getString(stringValue);

                                menu.getItem(stringIndex).setTitle(stringID);
                            }
                            // The index advances even for literal titles, so later resource titles
                            // still line up with their items.
                            stringIndex++;
                        }

                    }
                }

                eventType = xml.next();
            }
        } catch (XmlPullParserException xppe) {
            throw new RuntimeException("Cannot parse XML");
        } catch (IOException ioe) {
            throw new RuntimeException("Cannot parse XML");
        } finally {
            xml.close();
        }
    }

}
