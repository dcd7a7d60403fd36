/*
 * Maps this module's layout resources to their data binding classes and answers the reverse
 * lookups that the data binding runtime asks a mapper for. Static tables are filled once when the
 * class loads: layoutIndexes turns an R.layout id into a dense local index from 1 to 17,
 * InnerLayoutIdLookup turns a root tag string back into an R.layout id, and InnerBrLookup turns a
 * binding variable id into its name. getDataBinder looks up the local index, checks the root
 * view's tag against the one string expected for that layout, and builds the matching binding or
 * throws. Unknown layouts yield null, and collectDependencies names two further mappers for
 * layouts outside this table.
 */
package com.jaltezo.sdk;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.jaltezo.sdk.databinding.ActivityIntroJaltezoSdkBindingImpl;
import com.jaltezo.sdk.databinding.ActivityJourneyJaltezoSdkBindingImpl;
import com.jaltezo.sdk.databinding.DocumentListItemBindingImpl;
import com.jaltezo.sdk.databinding.FragmentCameraJaltezoSdkBindingImpl;
import com.jaltezo.sdk.databinding.FragmentDocumentCategoryJaltezoSdkBindingImpl;
import com.jaltezo.sdk.databinding.FragmentDocumentConfirmJaltezoSdkBindingImpl;
import com.jaltezo.sdk.databinding.FragmentDocumentJaltezoSdkBindingImpl;
import com.jaltezo.sdk.databinding.FragmentErrorFeedbackJaltezoSdkBindingImpl;
import com.jaltezo.sdk.databinding.FragmentHomeJaltezoSdkBindingImpl;
import com.jaltezo.sdk.databinding.FragmentJaltezoSdkVideoPlayerBindingImpl;
import com.jaltezo.sdk.databinding.FragmentMenuJaltezoSdkBindingImpl;
import com.jaltezo.sdk.databinding.FragmentSelfieConfirmJaltezoSdkBindingImpl;
import com.jaltezo.sdk.databinding.FragmentSelfieJaltezoSdkBindingImpl;
import com.jaltezo.sdk.databinding.FragmentStepsMenuJaltezoSdkBindingImpl;
import com.jaltezo.sdk.databinding.JaltezoLayoutGuidelinesBindingImpl;
import com.jaltezo.sdk.databinding.ItemJaltezoBindingVariablesBindingImpl;
import com.jaltezo.sdk.databinding.StepProgressBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local indexes run from 1 to 17 with no gaps; 0 is never used because SparseIntArray.get
   * returns 0 for an absent key, and the getDataBinder overloads read 0 as "not a layout of this
   * module".
   */
  private static final int LAYOUT_ACTIVITYINTROJALTEZOSDK = 1;

  private static final int LAYOUT_ACTIVITYJOURNEYJALTEZOSDK = 2;

  private static final int LAYOUT_DOCUMENTLISTITEM = 3;

  private static final int LAYOUT_FRAGMENTCAMERAJALTEZOSDK = 4;

  private static final int LAYOUT_FRAGMENTDOCUMENTCATEGORYJALTEZOSDK = 5;

  private static final int LAYOUT_FRAGMENTDOCUMENTCONFIRMJALTEZOSDK = 6;

  private static final int LAYOUT_FRAGMENTDOCUMENTJALTEZOSDK = 7;

  private static final int LAYOUT_FRAGMENTERRORFEEDBACKJALTEZOSDK = 8;

  private static final int LAYOUT_FRAGMENTHOMEJALTEZOSDK = 9;

  private static final int LAYOUT_FRAGMENTJALTEZOSDKVIDEOPLAYER = 10;

  private static final int LAYOUT_FRAGMENTMENUJALTEZOSDK = 11;

  private static final int LAYOUT_FRAGMENTSELFIECONFIRMJALTEZOSDK = 12;

  private static final int LAYOUT_FRAGMENTSELFIEJALTEZOSDK = 13;

  private static final int LAYOUT_FRAGMENTSTEPSMENUJALTEZOSDK = 14;

  private static final int LAYOUT_JALTEZOLAYOUTGUIDELINES = 15;

  private static final int LAYOUT_ITEMJALTEZOBINDINGVARIABLES = 16;

  private static final int LAYOUT_STEPPROGRESS = 17;

  /**
   * R.layout ids are large, scattered integers, so this sparse array folds them into the dense
   * 1–17 range that the switch statements below use; the capacity of 17 matches the number of put
   * calls.
   */
  public static final SparseIntArray layoutIndexes = new SparseIntArray(17);

  static {
    // Every layout handled here needs four matching entries: a constant above, a put in this
    // block, a case in getDataBinder, and a tag in InnerLayoutIdLookup; a layout missing from this
    // block makes getDataBinder return null for it even if its case exists.
    layoutIndexes.put(R.layout.activity_intro_jaltezo_sdk, LAYOUT_ACTIVITYINTROJALTEZOSDK);
    layoutIndexes.put(R.layout.activity_journey_jaltezo_sdk, LAYOUT_ACTIVITYJOURNEYJALTEZOSDK);
    layoutIndexes.put(R.layout.document_list_item, LAYOUT_DOCUMENTLISTITEM);
    layoutIndexes.put(R.layout.fragment_camera_jaltezo_sdk, LAYOUT_FRAGMENTCAMERAJALTEZOSDK);
    layoutIndexes.put(R.layout.fragment_document_category_jaltezo_sdk, LAYOUT_FRAGMENTDOCUMENTCATEGORYJALTEZOSDK);
    layoutIndexes.put(R.layout.fragment_document_confirm_jaltezo_sdk, LAYOUT_FRAGMENTDOCUMENTCONFIRMJALTEZOSDK);
    layoutIndexes.put(R.layout.fragment_document_jaltezo_sdk, LAYOUT_FRAGMENTDOCUMENTJALTEZOSDK);
    layoutIndexes.put(R.layout.fragment_error_feedback_jaltezo_sdk, LAYOUT_FRAGMENTERRORFEEDBACKJALTEZOSDK);
    layoutIndexes.put(R.layout.fragment_home_jaltezo_sdk, LAYOUT_FRAGMENTHOMEJALTEZOSDK);
    layoutIndexes.put(R.layout.fragment_jaltezo_sdk_video_player, LAYOUT_FRAGMENTJALTEZOSDKVIDEOPLAYER);
    layoutIndexes.put(R.layout.fragment_menu_jaltezo_sdk, LAYOUT_FRAGMENTMENUJALTEZOSDK);
    layoutIndexes.put(R.layout.fragment_selfie_confirm_jaltezo_sdk, LAYOUT_FRAGMENTSELFIECONFIRMJALTEZOSDK);
    layoutIndexes.put(R.layout.fragment_selfie_jaltezo_sdk, LAYOUT_FRAGMENTSELFIEJALTEZOSDK);
    layoutIndexes.put(R.layout.fragment_steps_menu_jaltezo_sdk, LAYOUT_FRAGMENTSTEPSMENUJALTEZOSDK);
    layoutIndexes.put(R.layout.jaltezo_layout_guidelines, LAYOUT_JALTEZOLAYOUTGUIDELINES);
    layoutIndexes.put(R.layout.item_jaltezo_binding_variables, LAYOUT_ITEMJALTEZOBINDINGVARIABLES);
    layoutIndexes.put(R.layout.step_progress, LAYOUT_STEPPROGRESS);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // The capacity of 2 matches the two adds; each call builds fresh mapper instances rather than
    // reusing shared ones.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.jaltezo.common.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Example: passing R.layout.step_progress gives 17 and goes to that case; an id registered
    // nowhere in this class gives 0, skips the whole block and ends at the final return null.
    int localizedLayoutId = layoutIndexes.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is the marker string stored on the layout's root view; for a layout of this module
      // a null tag is an error, not a null result, so callers see a RuntimeException rather than a
      // silent miss.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case accepts exactly one tag, "layout/<layout name>_0"; a matching tag builds the
      // binding for that root view, while any other tag, including one that belongs to a different
      // layout of this module, throws IllegalArgumentException naming the tag received.
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYINTROJALTEZOSDK: {
          if ("layout/activity_intro_jaltezo_sdk_0".equals(tag)) {
            return new ActivityIntroJaltezoSdkBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_intro_jaltezo_sdk is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYJOURNEYJALTEZOSDK: {
          if ("layout/activity_journey_jaltezo_sdk_0".equals(tag)) {
            return new ActivityJourneyJaltezoSdkBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_journey_jaltezo_sdk is invalid. Received: " + tag);
        }
        case  LAYOUT_DOCUMENTLISTITEM: {
          if ("layout/document_list_item_0".equals(tag)) {
            return new DocumentListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for document_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTCAMERAJALTEZOSDK: {
          if ("layout/fragment_camera_jaltezo_sdk_0".equals(tag)) {
            return new FragmentCameraJaltezoSdkBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_camera_jaltezo_sdk is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTDOCUMENTCATEGORYJALTEZOSDK: {
          if ("layout/fragment_document_category_jaltezo_sdk_0".equals(tag)) {
            return new FragmentDocumentCategoryJaltezoSdkBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_document_category_jaltezo_sdk is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTDOCUMENTCONFIRMJALTEZOSDK: {
          if ("layout/fragment_document_confirm_jaltezo_sdk_0".equals(tag)) {
            return new FragmentDocumentConfirmJaltezoSdkBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_document_confirm_jaltezo_sdk is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTDOCUMENTJALTEZOSDK: {
          if ("layout/fragment_document_jaltezo_sdk_0".equals(tag)) {
            return new FragmentDocumentJaltezoSdkBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_document_jaltezo_sdk is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTERRORFEEDBACKJALTEZOSDK: {
          if ("layout/fragment_error_feedback_jaltezo_sdk_0".equals(tag)) {
            return new FragmentErrorFeedbackJaltezoSdkBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_error_feedback_jaltezo_sdk is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTHOMEJALTEZOSDK: {
          if ("layout/fragment_home_jaltezo_sdk_0".equals(tag)) {
            return new FragmentHomeJaltezoSdkBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_home_jaltezo_sdk is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTJALTEZOSDKVIDEOPLAYER: {
          if ("layout/fragment_jaltezo_sdk_video_player_0".equals(tag)) {
            return new FragmentJaltezoSdkVideoPlayerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_jaltezo_sdk_video_player is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTMENUJALTEZOSDK: {
          if ("layout/fragment_menu_jaltezo_sdk_0".equals(tag)) {
            return new FragmentMenuJaltezoSdkBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_menu_jaltezo_sdk is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSELFIECONFIRMJALTEZOSDK: {
          if ("layout/fragment_selfie_confirm_jaltezo_sdk_0".equals(tag)) {
            return new FragmentSelfieConfirmJaltezoSdkBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_selfie_confirm_jaltezo_sdk is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSELFIEJALTEZOSDK: {
          if ("layout/fragment_selfie_jaltezo_sdk_0".equals(tag)) {
            return new FragmentSelfieJaltezoSdkBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_selfie_jaltezo_sdk is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSTEPSMENUJALTEZOSDK: {
          if ("layout/fragment_steps_menu_jaltezo_sdk_0".equals(tag)) {
            return new FragmentStepsMenuJaltezoSdkBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_steps_menu_jaltezo_sdk is invalid. Received: " + tag);
        }
        case  LAYOUT_JALTEZOLAYOUTGUIDELINES: {
          if ("layout/jaltezo_layout_guidelines_0".equals(tag)) {
            // This binding's constructor takes an array of root views, so the single view is
            // wrapped in a one-element array; the View[] overload below calls the same constructor
            // with the caller's array.
            return new JaltezoLayoutGuidelinesBindingImpl(component, new View[]{view});
          }
          throw new IllegalArgumentException("The tag for jaltezo_layout_guidelines is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMJALTEZOBINDINGVARIABLES: {
          if ("layout/item_jaltezo_binding_variables_0".equals(tag)) {
            return new ItemJaltezoBindingVariablesBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_jaltezo_binding_variables is invalid. Received: " + tag);
        }
        case  LAYOUT_STEPPROGRESS: {
          if ("layout/step_progress_0".equals(tag)) {
            return new StepProgressBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for step_progress is invalid. Received: " + tag);
        }
      }
    }
    // Reached only when layoutId is not in layoutIndexes, because every local index from 1 to 17
    // either returns a binding or throws in the switch above.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before any lookup, which also keeps views[0] below from
    // reading past the end of an empty array.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIndexes.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked; the tags of any further views in the array are not
      // inspected here.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Only jaltezo_layout_guidelines accepts several root views. Any other known layout reaching
      // this overload returns null.
      switch(localizedLayoutId) {
        case  LAYOUT_JALTEZOLAYOUTGUIDELINES: {
          if ("layout/jaltezo_layout_guidelines_0".equals(tag)) {
            return new JaltezoLayoutGuidelinesBindingImpl(component, views);
          }
          throw new IllegalArgumentException("The tag for jaltezo_layout_guidelines is invalid. Received: " + tag);
        }
      }
    }
    // Null results here cover both ids unknown to this module and known layouts other than
    // jaltezo_layout_guidelines, since the switch has no default branch.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag returns 0 without touching the map, and 0 follows the same "no layout" convention
    // used by layoutIndexes.
    if (tag == null) {
      return 0;
    }
    // The result is an R.layout id, not a local index from 1 to 17: "layout/step_progress_0" gives
    // R.layout.step_progress, while a tag not in the map gives null from the map and is returned
    // as 0.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for an absent key, so an id outside 0–8 yields null; for
    // example 8 gives "viewModel" and 9 gives null.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Holds the binding variable names known to this mapper, keyed by id: "_all" takes 0, and the
   * other eight names take 1 to 8 in alphabetical order. The table is filled once in the static
   * block and the capacity of 9 equals the number of entries.
   */
  public static class InnerBrLookup {
    public static final SparseArray<String> sKeys = new SparseArray<String>(9);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "documentViewModel");
      sKeys.put(2, "item");
      sKeys.put(3, "listener");
      sKeys.put(4, "position");
      sKeys.put(5, "recyclerListener");
      sKeys.put(6, "selectedPosition");
      sKeys.put(7, "selfieViewModel");
      sKeys.put(8, "viewModel");
    }
  }

  /**
   * Runs in the opposite direction from layoutIndexes: it keys on the same 17 tag strings that
   * getDataBinder compares against and yields the matching R.layout ids. A layout added to the
   * switch without a tag here would build a binding through getDataBinder, yet getLayoutId would
   * return 0 for its tag.
   */
  public static class InnerLayoutIdLookup {
    public static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(17);

    static {
      sKeys.put("layout/activity_intro_jaltezo_sdk_0", R.layout.activity_intro_jaltezo_sdk);
      sKeys.put("layout/activity_journey_jaltezo_sdk_0", R.layout.activity_journey_jaltezo_sdk);
      sKeys.put("layout/document_list_item_0", R.layout.document_list_item);
      sKeys.put("layout/fragment_camera_jaltezo_sdk_0", R.layout.fragment_camera_jaltezo_sdk);
      sKeys.put("layout/fragment_document_category_jaltezo_sdk_0", R.layout.fragment_document_category_jaltezo_sdk);
      sKeys.put("layout/fragment_document_confirm_jaltezo_sdk_0", R.layout.fragment_document_confirm_jaltezo_sdk);
      sKeys.put("layout/fragment_document_jaltezo_sdk_0", R.layout.fragment_document_jaltezo_sdk);
      sKeys.put("layout/fragment_error_feedback_jaltezo_sdk_0", R.layout.fragment_error_feedback_jaltezo_sdk);
      sKeys.put("layout/fragment_home_jaltezo_sdk_0", R.layout.fragment_home_jaltezo_sdk);
      sKeys.put("layout/fragment_jaltezo_sdk_video_player_0", R.layout.fragment_jaltezo_sdk_video_player);
      sKeys.put("layout/fragment_menu_jaltezo_sdk_0", R.layout.fragment_menu_jaltezo_sdk);
      sKeys.put("layout/fragment_selfie_confirm_jaltezo_sdk_0", R.layout.fragment_selfie_confirm_jaltezo_sdk);
      sKeys.put("layout/fragment_selfie_jaltezo_sdk_0", R.layout.fragment_selfie_jaltezo_sdk);
      sKeys.put("layout/fragment_steps_menu_jaltezo_sdk_0", R.layout.fragment_steps_menu_jaltezo_sdk);
      sKeys.put("layout/jaltezo_layout_guidelines_0", R.layout.jaltezo_layout_guidelines);
      sKeys.put("layout/item_jaltezo_binding_variables_0", R.layout.item_jaltezo_binding_variables);
      sKeys.put("layout/step_progress_0", R.layout.step_progress);
    }
  }
}
