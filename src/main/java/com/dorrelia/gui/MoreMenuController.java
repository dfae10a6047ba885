/*
 * Builds and drives the more menu. bindViews looks up the row views, inflates the screen-lock,
 * language and app firewall submenus, sets fonts and attaches the listener objects, each of which
 * holds this controller. Those listeners read and write the global settings through apiClient and
 * then call back into the update methods here. The update methods re-read the settings, attach or
 * detach submenu views, and set switch and checkbox states to match. bindViews must run before any
 * update or refreshTexts call, since those methods use the fields it fills.
 */
package com.dorrelia.gui;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrelia.api.FirewallManager;
import com.dorrelia.api.VpnConfigStore;
import com.dorrelia.api.model.GlobalSettings;
import com.dorrelia.api.model.Language;
import com.dorrelia.api.model.ScreenLockType;
import com.dorrelia.gui.widgets.SwitchButton;
import com.dorrelia.xnmvpntrial.R;

public final class MoreMenuController {
    /**
     * Source of the global settings. The listener classes read it with getGlobalProps, change a
     * field, save with setGlobalProps, and then ask this controller to redraw.
     */
    VpnConfigStore apiClient;
    private FirewallManager session;

    /**
     * Owning activity, used for view lookup, resources, typeface, localized strings and screen
     * switching; listeners reach it through this field.
     */
    MainActivity activity;

    // ---- GUI 구성요소 ----
    private LinearLayout pkiLayout;
    private TextView pkiText;

    private LinearLayout screenlockLayout;
    private TextView screenlockText;
    private SwitchButton screenlockSwitch;

    private LinearLayout languageLayout;
    private TextView languageText;
    private LinearLayout aboutLayout;
    private TextView aboutText;

    /**
     * Host row for screenlockSubView; it holds that view only while screen lock is enabled.
     */
    private LinearLayout screenlockSubContainer;
    private View screenlockSubView;    // PIN/Pattern 서브메뉴 뷰

    /**
     * Host row for languageSubView; it holds that view only while the language section is open.
     */
    private LinearLayout languageSubContainer;
    private View languageSubView;      // English/Korean 서브메뉴 뷰

    /**
     * Receives appFirewallSubView in bindViews on API level 21 and above, and stays empty below
     * that.
     */
    private LinearLayout appFirewallContainer;
    private View appFirewallSubView;
    private View appFirewallContent;
    private TextView appFirewallText;
    private SwitchButton appFirewallSwitch;

    private LinearLayout pinLayout;
    private TextView pinText;
    private ImageView pinStateIcon;

    private LinearLayout patternLayout;
    private TextView patternText;
    private ImageView patternStateIcon;

    private LinearLayout englishLayout;
    private TextView englishText;
    private ImageView englishStateIcon;

    private LinearLayout koreanLayout;
    private TextView koreanText;
    private ImageView koreanStateIcon;

    /**
     * MoreMenuController 생성자
     */
    public MoreMenuController(MainActivity activity) {
        this.activity = activity;
        this.apiClient = activity.getVpnManager();
        this.session = activity.getProfileStore();
    }

    /**
     * Does nothing while the language section is closed. Otherwise EN marks English checked and
     * Korean unchecked, and any other language does the reverse; for example, KO gives English
     * unchecked and Korean checked. Uses the icon fields that bindViews fills.
     */
    final void updateLanguageIcons() {
        GlobalSettings globalProps = apiClient.getGlobalProps();
        if (globalProps.openLanguage) {
            if (globalProps.language == Language.EN) {
                englishStateIcon.setBackgroundDrawable(activity.getResources()
                        .getDrawable(R.drawable.my_checkbox_checked));
                koreanStateIcon.setBackgroundDrawable(activity.getResources()
                        .getDrawable(R.drawable.my_checkbox_unchecked));
            } else {    // Language.KO
                englishStateIcon.setBackgroundDrawable(activity.getResources()
                        .getDrawable(R.drawable.my_checkbox_unchecked));
                koreanStateIcon.setBackgroundDrawable(activity.getResources()
                        .getDrawable(R.drawable.my_checkbox_checked));
            }
        }
    }

    /**
     * Sets the app firewall switch to match the stored appFirewallEnabled flag; called after the
     * checked listener saves and from refreshAll.
     */
    final void syncAppFirewallSwitch() {
        GlobalSettings globalProps = apiClient.getGlobalProps();
        if (globalProps.appFirewallEnabled) {
            appFirewallSwitch.setSwitchState(true);
        } else {
            appFirewallSwitch.setSwitchState(false);
        }
    }

    // ======================================
    // [1] 텍스트 새로고침
    // ======================================
    public final void refreshTexts() {
        // Re-reads every label through the activity's localized strings, so it can run after a
        // locale change. Only the app firewall, English and Korean labels are null-checked; the
        // rest must already be set by bindViews.
        pkiText.setText(activity.getLocalizedString(R.string.more_menu_pki));
        screenlockText.setText(activity.getLocalizedString(R.string.more_menu_screenlock));
        pinText.setText(activity.getLocalizedString(R.string.more_menu_screenlock_pin));
        patternText.setText(activity.getLocalizedString(R.string.more_menu_screenlock_pattern));
        if (appFirewallText != null)
            appFirewallText.setText(activity.getLocalizedString(R.string.more_menu_application_firewall));
        languageText.setText(activity.getLocalizedString(R.string.more_menu_language));
        if (englishText != null)
            englishText.setText(activity.getLocalizedString(R.string.more_menu_language_english));
        if (koreanText != null)
            koreanText.setText(activity.getLocalizedString(R.string.more_menu_language_korean));
        aboutText.setText(activity.getLocalizedString(R.string.more_menu_about));
    }

    /**
     * 뷰를 찾고 서브메뉴를 inflate한 뒤 리스너를 연결
     */
    public final void bindViews() {
        // ▼ [1] 공통 레이아웃
        pkiLayout         = activity.findViewById(R.id.more_layout_pki);
        // Rows and submenu hosts come from the activity layout; the submenus themselves are
        // inflated below and attached later by the update methods.
        screenlockLayout  = activity.findViewById(R.id.more_layout_screenlock);
        screenlockSubContainer = activity.findViewById(R.id.more_screenlock_sub);

        appFirewallContainer = activity.findViewById(R.id.more_layout_appfw);

        languageLayout    = activity.findViewById(R.id.more_layout_language);
        languageSubContainer = activity.findViewById(R.id.more_language_sub);

        aboutLayout       = activity.findViewById(R.id.more_layout_about);

        // 텍스트 뷰
        pkiText         = activity.findViewById(R.id.more_pki);
        screenlockText  = activity.findViewById(R.id.more_screenlock);
        languageText    = activity.findViewById(R.id.more_language);
        aboutText       = activity.findViewById(R.id.more_about);

        // 폰트 설정
        pkiText.setTypeface(activity.getTypeface());
        screenlockText.setTypeface(activity.getTypeface());
        languageText.setTypeface(activity.getTypeface());
        aboutText.setTypeface(activity.getTypeface());

        // ▼ [2] PIN/Pattern 서브메뉴
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and left detached until updateScreenlockSection adds it to
        // screenlockSubContainer. The lock-type rows below are looked up in this view, not in the
        // activity.
        screenlockSubView = inflater.inflate(R.layout.main_layout_more_screenlock_sub, null, false);

        pinLayout    = screenlockSubView.findViewById(R.id.more_layout_pin);
        patternLayout = screenlockSubView.findViewById(R.id.more_layout_pattern);

        pinStateIcon    = screenlockSubView.findViewById(R.id.more_pin_state);
        patternStateIcon = screenlockSubView.findViewById(R.id.more_pattern_state);

        pinText  = screenlockSubView.findViewById(R.id.more_pin);
        patternText = screenlockSubView.findViewById(R.id.more_pattern);

        pinText.setTypeface(activity.getTypeface());
        patternText.setTypeface(activity.getTypeface());

        // 서브메뉴 클릭
        pinLayout.setOnClickListener(new PinLockClickListener(this));
        // Both lock-type rows go through the lock confirmation screen before any setup screen.
        patternLayout.setOnClickListener(new PatternLockClickListener(this));

        // ▼ [3] 언어 서브메뉴
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The language rows use the same detached inflation; updateLanguageSection attaches them
        // when the section is open.
        languageSubView = inflater.inflate(R.layout.main_layout_more_language_sub, null, false);

        englishLayout = languageSubView.findViewById(R.id.more_layout_english);
        koreanLayout  = languageSubView.findViewById(R.id.more_layout_korean);
        englishText   = languageSubView.findViewById(R.id.more_english);
        koreanText    = languageSubView.findViewById(R.id.more_korean);
        englishStateIcon = languageSubView.findViewById(R.id.more_english_state);
        koreanStateIcon  = languageSubView.findViewById(R.id.more_korean_state);

        englishText.setTypeface(activity.getTypeface());
        koreanText.setTypeface(activity.getTypeface());

        englishLayout.setOnClickListener(new EnglishLanguageClickListener(this));
        koreanLayout.setOnClickListener(new KoreanLanguageClickListener(this));

        // APP FIREWALL 서브
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The app firewall row comes from its own inflated layout: clicking its content opens the
        // app firewall screen, and its switch saves the flag.
        appFirewallSubView = inflater.inflate(R.layout.main_layout_more_appfw_sub, null, false);
        appFirewallContent = appFirewallSubView.findViewById(R.id.main_layout_more_appfw_content);
        appFirewallContent.setOnClickListener(new AppFirewallClickListener(this));
        appFirewallText = appFirewallContent.findViewById(R.id.more_application_firewall);
        appFirewallText.setTypeface(activity.getTypeface());
        appFirewallSwitch = appFirewallContent.findViewById(R.id.more_application_firewall_state);
        appFirewallSwitch.applyStyle();
        appFirewallSwitch.applyDefaults();
        appFirewallSwitch.setOnCheckedChangeListener(new AppFirewallCheckedListener(this));

        // ▼ [4] ScreenLock 스위치
        screenlockSwitch = activity.findViewById(R.id.more_screenlock_state);
        screenlockSwitch.applyStyle();
        screenlockSwitch.applyDefaults();

        // PKI 클릭
        pkiLayout.setOnClickListener(new MorePkiClickListener(this));
        // About 클릭
        aboutLayout.setOnClickListener(new AboutClickListener(this));

        // ScreenLock 스위치 토글
        screenlockSwitch.setOnCheckedChangeListener(new ScreenLockCheckedListener(this));

        // Language 메뉴 토글
        languageLayout.setOnClickListener(new LanguageExpandClickListener(this));

        // Cleared first so a repeated bindViews leaves only the newly inflated row in the
        // container. Below API level 21 nothing is added and the row is not shown, though its
        // views still exist and are updated by refreshTexts and syncAppFirewallSwitch.
        appFirewallContainer.removeAllViews();
        if (Build.VERSION.SDK_INT >= 21) {
            appFirewallContainer.addView(appFirewallSubView);
        }
    }

    /**
     * ScreenLock 섹션 세팅 (스위치·서브메뉴 동기화)
     */
    public final void updateScreenlockSection() {
        // Follows screenLockEnabled. When it is on, the switch is set on and the PIN/pattern
        // submenu is shown with fresh icons; when it is off, the switch is set off and the submenu
        // is removed. The container is cleared before addView because adding a view that already
        // has a parent throws IllegalStateException.
        GlobalSettings props = apiClient.getGlobalProps();
        if (props.screenLockEnabled) {
            screenlockSwitch.setSwitchState(true);
            // 서브메뉴
            screenlockSubContainer.removeAllViews();
            screenlockSubContainer.addView(screenlockSubView);
            // 아이콘 갱신
            updatePinPatternIcons();
        } else {
            // 꺼져있으면 서브메뉴 제거
            screenlockSwitch.setSwitchState(false);
            screenlockSubContainer.removeAllViews();
        }
    }

    /**
     * PIN/Pattern 서브메뉴 아이콘 갱신
     */
    public final void updatePinPatternIcons() {
        // Only acts while screen lock is enabled. PIN checks the PIN row, and any other type
        // checks the pattern row.
        GlobalSettings props = apiClient.getGlobalProps();
        if (props.screenLockEnabled) {
            if (props.screenLockType == ScreenLockType.PIN) {
                pinStateIcon.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.my_checkbox_checked));
                patternStateIcon.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.my_checkbox_unchecked));
            } else { // PATTERN
                pinStateIcon.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.my_checkbox_unchecked));
                patternStateIcon.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.my_checkbox_checked));
            }
        }
    }

    // ======================================
    // [4] 언어 서브메뉴
    // ======================================
    public final void updateLanguageSection() {
        // Shows or hides the language submenu by openLanguage, using the same clear-then-add step
        // as the screen-lock section, and refreshes its check icons when shown.
        GlobalSettings props = apiClient.getGlobalProps();
        if (props.openLanguage) {
            // 서브메뉴 표시
            languageSubContainer.removeAllViews();
            languageSubContainer.addView(languageSubView);
            // 아이콘 갱신
            updateLanguageIcons();
        } else {
            // 서브메뉴 제거
            languageSubContainer.removeAllViews();
        }
    }

    /**
     * ScreenLock·언어·앱 방화벽 섹션 전체 갱신
     */
    public final void refreshAll() {
        // The lock callbacks call this through the activity's more menu when they return to the
        // MORE screen.
        updateScreenlockSection();
        updateLanguageSection();
        syncAppFirewallSwitch();
    }
}
