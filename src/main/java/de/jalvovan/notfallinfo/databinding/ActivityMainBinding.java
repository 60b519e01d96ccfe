/*
 * Wraps the inflated activity_main layout in one object that holds a typed, final reference to
 * each of its 67 looked-up views plus the CoordinatorLayout root, so callers read fields instead
 * of searching the view tree. Control enters through either inflate overload, which inflates the
 * layout and hands its root to bind, or through bind directly on a root that is already inflated.
 * bind looks up every view by ID in a fixed order, stops at the first absent one and throws, and
 * otherwise passes all references to the private constructor, which only stores them. After
 * construction the references never change, so one instance stays tied to one inflated tree.
 */
package de.jalvovan.notfallinfo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.tabs.TabLayout;

import de.jalvovan.notfallinfo.R;

import org.osmdroid.views.MapView;

/**
 * Holds the view references as public final fields, so once bind returns, each one is non-null and
 * fixed for the life of this instance. Pointing at another view tree takes a fresh inflate or
 * bind. Implementing ViewBinding lets code that knows only that interface reach the root through
 * getRoot.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. It is the same object passed to bind, cast to
   * CoordinatorLayout, so the top-level element of the layout must be that class or a subclass.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Each public field below is assigned once in the constructor from a lookup result that bind has
   * already checked for null, so reading it never yields null. The declared type of the field is
   * the contract the layout element with that ID must meet.
   */
  @NonNull
  public final LinearLayout boxCommanderSendForm;

  @NonNull
  public final LinearLayout boxLoginRequired;

  @NonNull
  public final MaterialButton btnBroadcastSwarm;

  @NonNull
  public final MaterialButton btnCancelCitizenSos;

  @NonNull
  public final MaterialButton btnCreateShelter;

  /**
   * Declared as TextView although the name starts with btn. The element behind this ID must
   * therefore be a TextView or a subclass, and only TextView methods are available through this
   * field without a cast.
   */
  @NonNull
  public final TextView btnDownloadOfflineMap;

  @NonNull
  public final MaterialButton btnEnterKeyManual;

  @NonNull
  public final MaterialButton btnManualScan;

  @NonNull
  public final MaterialButton btnResetChecklist;

  @NonNull
  public final MaterialButton btnRevokeAuth;

  @NonNull
  public final MaterialButton btnScanQrCamera;

  @NonNull
  public final MaterialButton btnSelectAlarmSound;

  @NonNull
  public final MaterialButton btnSosCall;

  @NonNull
  public final MaterialButton btnTestAlarmSound;

  /**
   * Like btnDownloadOfflineMap, this is a TextView rather than a MaterialButton, so click handling
   * relies on the plain View API.
   */
  @NonNull
  public final TextView btnToggleLegend;

  @NonNull
  public final MaterialCardView cardActiveCitizenSos;

  @NonNull
  public final MaterialCardView cardMapLegend;

  @NonNull
  public final MaterialCardView cardShelterList;

  @NonNull
  public final CheckBox cbCommanderUseCurrentGps;

  @NonNull
  public final EditText etCommanderMsg;

  @NonNull
  public final EditText etCommanderRadius;

  @NonNull
  public final EditText etCommanderTime;

  @NonNull
  public final FloatingActionButton fabCenterLocation;

  @NonNull
  public final NestedScrollView layoutAlertView;

  @NonNull
  public final NestedScrollView layoutChecklistView;

  @NonNull
  public final NestedScrollView layoutCommanderView;

  @NonNull
  public final FrameLayout layoutMapView;

  /**
   * Only the container itself is held here. Children that code adds to or removes from this
   * LinearLayout later are not tracked by the binding and must be reached through the container.
   */
  @NonNull
  public final LinearLayout llChecklistItemsContainer;

  @NonNull
  public final LinearLayout llCitizenShelterContainer;

  @NonNull
  public final LinearLayout llShelterContainer;

  @NonNull
  public final LinearLayout llSosInboxContainer;

  /**
   * Typed as the osmdroid MapView, so the view with this ID must be that class or a subclass. Any
   * other class makes bind fail with a ClassCastException instead of the missing-view exception.
   */
  @NonNull
  public final MapView mapView;

  @NonNull
  public final ProgressBar pbChecklistProgress;

  @NonNull
  public final Spinner spinnerCitizenRegion;

  @NonNull
  public final Spinner spinnerCommanderInstitution;

  @NonNull
  public final Spinner spinnerCommanderRegion;

  @NonNull
  public final Spinner spinnerLoginInstitution;

  /**
   * The Material switch class is required here. A plain Switch or SwitchCompat under this ID would
   * not satisfy the field type and would make bind throw ClassCastException.
   */
  @NonNull
  public final SwitchMaterial switchWachdienst;

  @NonNull
  public final TabLayout tabLayout;

  /**
   * This is the AppCompat Toolbar from androidx, not android.widget.Toolbar, so the layout must
   * use the AppCompat class or a subclass of it.
   */
  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvActiveCitizenSosDetails;

  @NonNull
  public final TextView tvActiveCitizenSosTitle;

  @NonNull
  public final TextView tvAlertInstitution;

  @NonNull
  public final TextView tvAlertRegionAndRadius;

  @NonNull
  public final TextView tvBadge;

  @NonNull
  public final TextView tvChecklistProgressText;

  @NonNull
  public final TextView tvCitizenGeoStatus;

  @NonNull
  public final TextView tvCommanderAuthStatus;

  @NonNull
  public final TextView tvCommanderCharCounter;

  @NonNull
  public final TextView tvCommanderInstitutionHint;

  @NonNull
  public final TextView tvCurrentAlarmSound;

  @NonNull
  public final TextView tvKryptoBadge;

  @NonNull
  public final TextView tvLastScanTime;

  @NonNull
  public final TextView tvLegendDrk;

  @NonNull
  public final TextView tvLegendFire;

  @NonNull
  public final TextView tvLegendHospital;

  @NonNull
  public final TextView tvLegendMast;

  @NonNull
  public final TextView tvLegendShelter;

  @NonNull
  public final TextView tvLegendThw;

  @NonNull
  public final TextView tvMapStatus;

  @NonNull
  public final TextView tvMessageBody;

  @NonNull
  public final TextView tvMessageId;

  @NonNull
  public final TextView tvNoSheltersYet;

  @NonNull
  public final TextView tvNoSosYet;

  @NonNull
  public final TextView tvRegionHelp;

  @NonNull
  public final TextView tvTimestamp;

  @NonNull
  public final TextView tvWachdienstStatus;

  /**
   * Private, so instances come only from bind, which has already ensured that every argument is
   * non-null. Parameters follow the same alphabetical order as the fields and the lookups. Many of
   * them share a type, so swapping two arguments of the same type would still compile but would
   * wire views to the wrong fields.
   */
  private ActivityMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout boxCommanderSendForm, @NonNull LinearLayout boxLoginRequired,
      @NonNull MaterialButton btnBroadcastSwarm, @NonNull MaterialButton btnCancelCitizenSos,
      @NonNull MaterialButton btnCreateShelter, @NonNull TextView btnDownloadOfflineMap,
      @NonNull MaterialButton btnEnterKeyManual, @NonNull MaterialButton btnManualScan,
      @NonNull MaterialButton btnResetChecklist, @NonNull MaterialButton btnRevokeAuth,
      @NonNull MaterialButton btnScanQrCamera, @NonNull MaterialButton btnSelectAlarmSound,
      @NonNull MaterialButton btnSosCall, @NonNull MaterialButton btnTestAlarmSound,
      @NonNull TextView btnToggleLegend, @NonNull MaterialCardView cardActiveCitizenSos,
      @NonNull MaterialCardView cardMapLegend, @NonNull MaterialCardView cardShelterList,
      @NonNull CheckBox cbCommanderUseCurrentGps, @NonNull EditText etCommanderMsg,
      @NonNull EditText etCommanderRadius, @NonNull EditText etCommanderTime,
      @NonNull FloatingActionButton fabCenterLocation, @NonNull NestedScrollView layoutAlertView,
      @NonNull NestedScrollView layoutChecklistView, @NonNull NestedScrollView layoutCommanderView,
      @NonNull FrameLayout layoutMapView, @NonNull LinearLayout llChecklistItemsContainer,
      @NonNull LinearLayout llCitizenShelterContainer, @NonNull LinearLayout llShelterContainer,
      @NonNull LinearLayout llSosInboxContainer, @NonNull MapView mapView,
      @NonNull ProgressBar pbChecklistProgress, @NonNull Spinner spinnerCitizenRegion,
      @NonNull Spinner spinnerCommanderInstitution, @NonNull Spinner spinnerCommanderRegion,
      @NonNull Spinner spinnerLoginInstitution, @NonNull SwitchMaterial switchWachdienst,
      @NonNull TabLayout tabLayout, @NonNull Toolbar toolbar,
      @NonNull TextView tvActiveCitizenSosDetails, @NonNull TextView tvActiveCitizenSosTitle,
      @NonNull TextView tvAlertInstitution, @NonNull TextView tvAlertRegionAndRadius,
      @NonNull TextView tvBadge, @NonNull TextView tvChecklistProgressText,
      @NonNull TextView tvCitizenGeoStatus, @NonNull TextView tvCommanderAuthStatus,
      @NonNull TextView tvCommanderCharCounter, @NonNull TextView tvCommanderInstitutionHint,
      @NonNull TextView tvCurrentAlarmSound, @NonNull TextView tvKryptoBadge,
      @NonNull TextView tvLastScanTime, @NonNull TextView tvLegendDrk,
      @NonNull TextView tvLegendFire, @NonNull TextView tvLegendHospital,
      @NonNull TextView tvLegendMast, @NonNull TextView tvLegendShelter,
      @NonNull TextView tvLegendThw, @NonNull TextView tvMapStatus, @NonNull TextView tvMessageBody,
      @NonNull TextView tvMessageId, @NonNull TextView tvNoSheltersYet,
      @NonNull TextView tvNoSosYet, @NonNull TextView tvRegionHelp, @NonNull TextView tvTimestamp,
      @NonNull TextView tvWachdienstStatus) {
    // Plain stores with no checks. The non-null annotations are enforced by the null tests in
    // bind, not here, so calling this with a null argument would not be caught.
    this.rootView = rootView;
    this.boxCommanderSendForm = boxCommanderSendForm;
    this.boxLoginRequired = boxLoginRequired;
    this.btnBroadcastSwarm = btnBroadcastSwarm;
    this.btnCancelCitizenSos = btnCancelCitizenSos;
    this.btnCreateShelter = btnCreateShelter;
    this.btnDownloadOfflineMap = btnDownloadOfflineMap;
    this.btnEnterKeyManual = btnEnterKeyManual;
    this.btnManualScan = btnManualScan;
    this.btnResetChecklist = btnResetChecklist;
    this.btnRevokeAuth = btnRevokeAuth;
    this.btnScanQrCamera = btnScanQrCamera;
    this.btnSelectAlarmSound = btnSelectAlarmSound;
    this.btnSosCall = btnSosCall;
    this.btnTestAlarmSound = btnTestAlarmSound;
    this.btnToggleLegend = btnToggleLegend;
    this.cardActiveCitizenSos = cardActiveCitizenSos;
    this.cardMapLegend = cardMapLegend;
    this.cardShelterList = cardShelterList;
    this.cbCommanderUseCurrentGps = cbCommanderUseCurrentGps;
    this.etCommanderMsg = etCommanderMsg;
    this.etCommanderRadius = etCommanderRadius;
    this.etCommanderTime = etCommanderTime;
    this.fabCenterLocation = fabCenterLocation;
    this.layoutAlertView = layoutAlertView;
    this.layoutChecklistView = layoutChecklistView;
    this.layoutCommanderView = layoutCommanderView;
    this.layoutMapView = layoutMapView;
    this.llChecklistItemsContainer = llChecklistItemsContainer;
    this.llCitizenShelterContainer = llCitizenShelterContainer;
    this.llShelterContainer = llShelterContainer;
    this.llSosInboxContainer = llSosInboxContainer;
    this.mapView = mapView;
    this.pbChecklistProgress = pbChecklistProgress;
    this.spinnerCitizenRegion = spinnerCitizenRegion;
    this.spinnerCommanderInstitution = spinnerCommanderInstitution;
    this.spinnerCommanderRegion = spinnerCommanderRegion;
    this.spinnerLoginInstitution = spinnerLoginInstitution;
    this.switchWachdienst = switchWachdienst;
    this.tabLayout = tabLayout;
    this.toolbar = toolbar;
    this.tvActiveCitizenSosDetails = tvActiveCitizenSosDetails;
    this.tvActiveCitizenSosTitle = tvActiveCitizenSosTitle;
    this.tvAlertInstitution = tvAlertInstitution;
    this.tvAlertRegionAndRadius = tvAlertRegionAndRadius;
    this.tvBadge = tvBadge;
    this.tvChecklistProgressText = tvChecklistProgressText;
    this.tvCitizenGeoStatus = tvCitizenGeoStatus;
    this.tvCommanderAuthStatus = tvCommanderAuthStatus;
    this.tvCommanderCharCounter = tvCommanderCharCounter;
    this.tvCommanderInstitutionHint = tvCommanderInstitutionHint;
    this.tvCurrentAlarmSound = tvCurrentAlarmSound;
    this.tvKryptoBadge = tvKryptoBadge;
    this.tvLastScanTime = tvLastScanTime;
    this.tvLegendDrk = tvLegendDrk;
    this.tvLegendFire = tvLegendFire;
    this.tvLegendHospital = tvLegendHospital;
    this.tvLegendMast = tvLegendMast;
    this.tvLegendShelter = tvLegendShelter;
    this.tvLegendThw = tvLegendThw;
    this.tvMapStatus = tvMapStatus;
    this.tvMessageBody = tvMessageBody;
    this.tvMessageId = tvMessageId;
    this.tvNoSheltersYet = tvNoSheltersYet;
    this.tvNoSosYet = tvNoSosYet;
    this.tvRegionHelp = tvRegionHelp;
    this.tvTimestamp = tvTimestamp;
    this.tvWachdienstStatus = tvWachdienstStatus;
  }

  /**
   * Returns the stored root with its narrower CoordinatorLayout type, which this override may do
   * because Java allows covariant return types. Callers that hold only a ViewBinding receive it as
   * a View.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the root gets no layout parameters from a
   * parent. The returned root sits in no hierarchy until the caller adds it somewhere.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegating keeps a single inflation path, so both overloads run the same checks in bind.
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false. With attachToParent true and a null
   * parent, the addView call below throws NullPointerException before bind runs.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attaching. LayoutInflater still uses parent to
    // build the root's layout parameters, but it returns the inflated root rather than parent, and
    // the inflated root is what bind must receive. Attaching is then done by hand below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // The view is added before bind runs, so if bind throws for a missing view, the inflated root
    // has already been placed inside parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs all the ID checks. Any exception it throws passes out of inflate unchanged, and no
    // binding is returned.
    return bind(root);
  }

  /**
   * Accepts any already inflated root and creates no views. Each lookup uses
   * ViewBindings.findChildViewById, which searches beneath rootView and returns null when no view
   * has that ID, and that null triggers the break to the error path. A found view of the wrong
   * class fails instead at the assignment, with a ClassCastException, because the generic result
   * is cast to the local's declared type.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing ID is reported below.
    int id;
    // The labeled block lets any failed lookup jump straight past the constructor call. The block
    // never completes normally, because it ends in a return, so code after it runs only on
    // failure. id is declared outside the block so its last value survives the break.
    missingId: {
      // id is reassigned before every lookup, so at a break it holds the ID that was just found
      // missing. Example: if boxCommanderSendForm and boxLoginRequired are found but
      // btnBroadcastSwarm is not, control leaves the block with id equal to
      // R.id.btnBroadcastSwarm.
      id = R.id.boxCommanderSendForm;
      LinearLayout boxCommanderSendForm = ViewBindings.findChildViewById(rootView, id);
      if (boxCommanderSendForm == null) {
        break missingId;
      }

      id = R.id.boxLoginRequired;
      LinearLayout boxLoginRequired = ViewBindings.findChildViewById(rootView, id);
      if (boxLoginRequired == null) {
        break missingId;
      }

      id = R.id.btnBroadcastSwarm;
      MaterialButton btnBroadcastSwarm = ViewBindings.findChildViewById(rootView, id);
      if (btnBroadcastSwarm == null) {
        break missingId;
      }

      id = R.id.btnCancelCitizenSos;
      MaterialButton btnCancelCitizenSos = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelCitizenSos == null) {
        break missingId;
      }

      id = R.id.btnCreateShelter;
      MaterialButton btnCreateShelter = ViewBindings.findChildViewById(rootView, id);
      if (btnCreateShelter == null) {
        break missingId;
      }

      // The local is typed TextView to match the field, so a MaterialButton under this ID would
      // still pass, since MaterialButton extends TextView.
      id = R.id.btnDownloadOfflineMap;
      TextView btnDownloadOfflineMap = ViewBindings.findChildViewById(rootView, id);
      if (btnDownloadOfflineMap == null) {
        break missingId;
      }

      id = R.id.btnEnterKeyManual;
      MaterialButton btnEnterKeyManual = ViewBindings.findChildViewById(rootView, id);
      if (btnEnterKeyManual == null) {
        break missingId;
      }

      id = R.id.btnManualScan;
      MaterialButton btnManualScan = ViewBindings.findChildViewById(rootView, id);
      if (btnManualScan == null) {
        break missingId;
      }

      id = R.id.btnResetChecklist;
      MaterialButton btnResetChecklist = ViewBindings.findChildViewById(rootView, id);
      if (btnResetChecklist == null) {
        break missingId;
      }

      id = R.id.btnRevokeAuth;
      MaterialButton btnRevokeAuth = ViewBindings.findChildViewById(rootView, id);
      if (btnRevokeAuth == null) {
        break missingId;
      }

      id = R.id.btnScanQrCamera;
      MaterialButton btnScanQrCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnScanQrCamera == null) {
        break missingId;
      }

      id = R.id.btnSelectAlarmSound;
      MaterialButton btnSelectAlarmSound = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectAlarmSound == null) {
        break missingId;
      }

      id = R.id.btnSosCall;
      MaterialButton btnSosCall = ViewBindings.findChildViewById(rootView, id);
      if (btnSosCall == null) {
        break missingId;
      }

      id = R.id.btnTestAlarmSound;
      MaterialButton btnTestAlarmSound = ViewBindings.findChildViewById(rootView, id);
      if (btnTestAlarmSound == null) {
        break missingId;
      }

      // Same case as btnDownloadOfflineMap. Any TextView subclass is accepted for this ID.
      id = R.id.btnToggleLegend;
      TextView btnToggleLegend = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleLegend == null) {
        break missingId;
      }

      id = R.id.cardActiveCitizenSos;
      MaterialCardView cardActiveCitizenSos = ViewBindings.findChildViewById(rootView, id);
      if (cardActiveCitizenSos == null) {
        break missingId;
      }

      id = R.id.cardMapLegend;
      MaterialCardView cardMapLegend = ViewBindings.findChildViewById(rootView, id);
      if (cardMapLegend == null) {
        break missingId;
      }

      id = R.id.cardShelterList;
      MaterialCardView cardShelterList = ViewBindings.findChildViewById(rootView, id);
      if (cardShelterList == null) {
        break missingId;
      }

      id = R.id.cbCommanderUseCurrentGps;
      CheckBox cbCommanderUseCurrentGps = ViewBindings.findChildViewById(rootView, id);
      if (cbCommanderUseCurrentGps == null) {
        break missingId;
      }

      // EditText lookups accept subclasses, so a Material text input field that extends EditText
      // satisfies this and the next two checks.
      id = R.id.etCommanderMsg;
      EditText etCommanderMsg = ViewBindings.findChildViewById(rootView, id);
      if (etCommanderMsg == null) {
        break missingId;
      }

      id = R.id.etCommanderRadius;
      EditText etCommanderRadius = ViewBindings.findChildViewById(rootView, id);
      if (etCommanderRadius == null) {
        break missingId;
      }

      id = R.id.etCommanderTime;
      EditText etCommanderTime = ViewBindings.findChildViewById(rootView, id);
      if (etCommanderTime == null) {
        break missingId;
      }

      id = R.id.fabCenterLocation;
      FloatingActionButton fabCenterLocation = ViewBindings.findChildViewById(rootView, id);
      if (fabCenterLocation == null) {
        break missingId;
      }

      id = R.id.layoutAlertView;
      NestedScrollView layoutAlertView = ViewBindings.findChildViewById(rootView, id);
      if (layoutAlertView == null) {
        break missingId;
      }

      id = R.id.layoutChecklistView;
      NestedScrollView layoutChecklistView = ViewBindings.findChildViewById(rootView, id);
      if (layoutChecklistView == null) {
        break missingId;
      }

      id = R.id.layoutCommanderView;
      NestedScrollView layoutCommanderView = ViewBindings.findChildViewById(rootView, id);
      if (layoutCommanderView == null) {
        break missingId;
      }

      id = R.id.layoutMapView;
      FrameLayout layoutMapView = ViewBindings.findChildViewById(rootView, id);
      if (layoutMapView == null) {
        break missingId;
      }

      id = R.id.llChecklistItemsContainer;
      LinearLayout llChecklistItemsContainer = ViewBindings.findChildViewById(rootView, id);
      if (llChecklistItemsContainer == null) {
        break missingId;
      }

      id = R.id.llCitizenShelterContainer;
      LinearLayout llCitizenShelterContainer = ViewBindings.findChildViewById(rootView, id);
      if (llCitizenShelterContainer == null) {
        break missingId;
      }

      id = R.id.llShelterContainer;
      LinearLayout llShelterContainer = ViewBindings.findChildViewById(rootView, id);
      if (llShelterContainer == null) {
        break missingId;
      }

      id = R.id.llSosInboxContainer;
      LinearLayout llSosInboxContainer = ViewBindings.findChildViewById(rootView, id);
      if (llSosInboxContainer == null) {
        break missingId;
      }

      // The osmdroid map is looked up like any other view. Its class is checked only by the cast
      // at this assignment, not by the null test.
      id = R.id.mapView;
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.pbChecklistProgress;
      ProgressBar pbChecklistProgress = ViewBindings.findChildViewById(rootView, id);
      if (pbChecklistProgress == null) {
        break missingId;
      }

      id = R.id.spinnerCitizenRegion;
      Spinner spinnerCitizenRegion = ViewBindings.findChildViewById(rootView, id);
      if (spinnerCitizenRegion == null) {
        break missingId;
      }

      id = R.id.spinnerCommanderInstitution;
      Spinner spinnerCommanderInstitution = ViewBindings.findChildViewById(rootView, id);
      if (spinnerCommanderInstitution == null) {
        break missingId;
      }

      id = R.id.spinnerCommanderRegion;
      Spinner spinnerCommanderRegion = ViewBindings.findChildViewById(rootView, id);
      if (spinnerCommanderRegion == null) {
        break missingId;
      }

      id = R.id.spinnerLoginInstitution;
      Spinner spinnerLoginInstitution = ViewBindings.findChildViewById(rootView, id);
      if (spinnerLoginInstitution == null) {
        break missingId;
      }

      id = R.id.switchWachdienst;
      SwitchMaterial switchWachdienst = ViewBindings.findChildViewById(rootView, id);
      if (switchWachdienst == null) {
        break missingId;
      }

      // Found views are not checked against each other. If two layout elements shared one ID, the
      // first one found would be bound and the other ignored.
      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      // The cast here requires the AppCompat Toolbar class, matching the import, so a platform
      // Toolbar with this ID fails with ClassCastException.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvActiveCitizenSosDetails;
      TextView tvActiveCitizenSosDetails = ViewBindings.findChildViewById(rootView, id);
      if (tvActiveCitizenSosDetails == null) {
        break missingId;
      }

      id = R.id.tvActiveCitizenSosTitle;
      TextView tvActiveCitizenSosTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvActiveCitizenSosTitle == null) {
        break missingId;
      }

      id = R.id.tvAlertInstitution;
      TextView tvAlertInstitution = ViewBindings.findChildViewById(rootView, id);
      if (tvAlertInstitution == null) {
        break missingId;
      }

      id = R.id.tvAlertRegionAndRadius;
      TextView tvAlertRegionAndRadius = ViewBindings.findChildViewById(rootView, id);
      if (tvAlertRegionAndRadius == null) {
        break missingId;
      }

      id = R.id.tvBadge;
      TextView tvBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvBadge == null) {
        break missingId;
      }

      id = R.id.tvChecklistProgressText;
      TextView tvChecklistProgressText = ViewBindings.findChildViewById(rootView, id);
      if (tvChecklistProgressText == null) {
        break missingId;
      }

      id = R.id.tvCitizenGeoStatus;
      TextView tvCitizenGeoStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCitizenGeoStatus == null) {
        break missingId;
      }

      id = R.id.tvCommanderAuthStatus;
      TextView tvCommanderAuthStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCommanderAuthStatus == null) {
        break missingId;
      }

      id = R.id.tvCommanderCharCounter;
      TextView tvCommanderCharCounter = ViewBindings.findChildViewById(rootView, id);
      if (tvCommanderCharCounter == null) {
        break missingId;
      }

      id = R.id.tvCommanderInstitutionHint;
      TextView tvCommanderInstitutionHint = ViewBindings.findChildViewById(rootView, id);
      if (tvCommanderInstitutionHint == null) {
        break missingId;
      }

      id = R.id.tvCurrentAlarmSound;
      TextView tvCurrentAlarmSound = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentAlarmSound == null) {
        break missingId;
      }

      id = R.id.tvKryptoBadge;
      TextView tvKryptoBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvKryptoBadge == null) {
        break missingId;
      }

      id = R.id.tvLastScanTime;
      TextView tvLastScanTime = ViewBindings.findChildViewById(rootView, id);
      if (tvLastScanTime == null) {
        break missingId;
      }

      id = R.id.tvLegendDrk;
      TextView tvLegendDrk = ViewBindings.findChildViewById(rootView, id);
      if (tvLegendDrk == null) {
        break missingId;
      }

      id = R.id.tvLegendFire;
      TextView tvLegendFire = ViewBindings.findChildViewById(rootView, id);
      if (tvLegendFire == null) {
        break missingId;
      }

      id = R.id.tvLegendHospital;
      TextView tvLegendHospital = ViewBindings.findChildViewById(rootView, id);
      if (tvLegendHospital == null) {
        break missingId;
      }

      id = R.id.tvLegendMast;
      TextView tvLegendMast = ViewBindings.findChildViewById(rootView, id);
      if (tvLegendMast == null) {
        break missingId;
      }

      id = R.id.tvLegendShelter;
      TextView tvLegendShelter = ViewBindings.findChildViewById(rootView, id);
      if (tvLegendShelter == null) {
        break missingId;
      }

      id = R.id.tvLegendThw;
      TextView tvLegendThw = ViewBindings.findChildViewById(rootView, id);
      if (tvLegendThw == null) {
        break missingId;
      }

      id = R.id.tvMapStatus;
      TextView tvMapStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvMapStatus == null) {
        break missingId;
      }

      id = R.id.tvMessageBody;
      TextView tvMessageBody = ViewBindings.findChildViewById(rootView, id);
      if (tvMessageBody == null) {
        break missingId;
      }

      id = R.id.tvMessageId;
      TextView tvMessageId = ViewBindings.findChildViewById(rootView, id);
      if (tvMessageId == null) {
        break missingId;
      }

      id = R.id.tvNoSheltersYet;
      TextView tvNoSheltersYet = ViewBindings.findChildViewById(rootView, id);
      if (tvNoSheltersYet == null) {
        break missingId;
      }

      id = R.id.tvNoSosYet;
      TextView tvNoSosYet = ViewBindings.findChildViewById(rootView, id);
      if (tvNoSosYet == null) {
        break missingId;
      }

      id = R.id.tvRegionHelp;
      TextView tvRegionHelp = ViewBindings.findChildViewById(rootView, id);
      if (tvRegionHelp == null) {
        break missingId;
      }

      id = R.id.tvTimestamp;
      TextView tvTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (tvTimestamp == null) {
        break missingId;
      }

      // Last of the 67 lookups. Reaching the return below means every one of them found a view of
      // an acceptable class.
      id = R.id.tvWachdienstStatus;
      TextView tvWachdienstStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvWachdienstStatus == null) {
        break missingId;
      }

      // The cast of rootView to CoordinatorLayout happens only after all lookups succeed. A root
      // of another type therefore surfaces as a ClassCastException, and only when no ID is
      // missing.
      return new ActivityMainBinding((CoordinatorLayout) rootView, boxCommanderSendForm,
          boxLoginRequired, btnBroadcastSwarm, btnCancelCitizenSos, btnCreateShelter,
          btnDownloadOfflineMap, btnEnterKeyManual, btnManualScan, btnResetChecklist,
          btnRevokeAuth, btnScanQrCamera, btnSelectAlarmSound, btnSosCall, btnTestAlarmSound,
          btnToggleLegend, cardActiveCitizenSos, cardMapLegend, cardShelterList,
          cbCommanderUseCurrentGps, etCommanderMsg, etCommanderRadius, etCommanderTime,
          fabCenterLocation, layoutAlertView, layoutChecklistView, layoutCommanderView,
          layoutMapView, llChecklistItemsContainer, llCitizenShelterContainer, llShelterContainer,
          llSosInboxContainer, mapView, pbChecklistProgress, spinnerCitizenRegion,
          spinnerCommanderInstitution, spinnerCommanderRegion, spinnerLoginInstitution,
          switchWachdienst, tabLayout, toolbar, tvActiveCitizenSosDetails,
          tvActiveCitizenSosTitle, tvAlertInstitution, tvAlertRegionAndRadius, tvBadge,
          tvChecklistProgressText, tvCitizenGeoStatus, tvCommanderAuthStatus, tvCommanderCharCounter,
          tvCommanderInstitutionHint, tvCurrentAlarmSound, tvKryptoBadge, tvLastScanTime,
          tvLegendDrk, tvLegendFire, tvLegendHospital, tvLegendMast, tvLegendShelter, tvLegendThw,
          tvMapStatus, tvMessageBody, tvMessageId, tvNoSheltersYet, tvNoSosYet, tvRegionHelp,
          tvTimestamp, tvWachdienstStatus);
    }
    // Reached only through break missingId. getResourceName yields the full name in
    // package:type/entry form, so a missing map view is reported as
    // de.jalvovan.notfallinfo:id/mapView. Only the first missing ID in lookup order is named;
    // later IDs are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    // No partial binding is ever produced. Callers of bind, and of both inflate overloads, get
    // either an instance with every field set or this exception, whose message joins the fixed
    // prefix with the resolved resource name through String.concat.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
