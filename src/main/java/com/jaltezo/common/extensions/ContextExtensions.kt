/*
 * Resolves theme-dependent colors, font names, sizes and strings by first checking the WhiteLabel
 * override maps and then falling back to the app's own string resources, and builds the SDK's
 * dialogs styled with those values. getWhiteLabelString is the core lookup. WhiteLabel.idStringMap
 * turns a resource id into a key, WhiteLabel.strings turns that key into an override value, and a
 * miss falls back to getString. Dark and light id pairs are chosen through isDarkModeEnabled, and
 * colors are stored as strings that Color.parseColor parses. WhiteLabel.strings is shared global
 * state, and showInfoLoginDialog briefly empties it and then restores it.
 */
package com.jaltezo.common.extensions

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import androidx.core.widget.ImageViewCompat
import com.google.android.material.button.MaterialButton
import com.jaltezo.common.R
import com.jaltezo.common.WhiteLabel
import com.jaltezo.common.data.models.JalteZoSDKThemeInternal
import com.jaltezo.common.log.Log
import java.util.Locale

/**
 * Chooses the dark or light id with isDarkModeEnabled and resolves it through getWLColor. With the
 * default SYSTEM_DEFAULT the choice follows the device night mode.
 */
internal fun Context.getColor(
    darkColorID: Int,
    lightColorID: Int,
    preferredTheme: JalteZoSDKThemeInternal = JalteZoSDKThemeInternal.SYSTEM_DEFAULT
): Int =
    if (this.isDarkModeEnabled(preferredTheme))
        this.getWLColor(darkColorID)
    else this.getWLColor(lightColorID)

/**
 * Tries the white label value first and then the raw resource string, both parsed as color strings
 * such as "#FF0000". Any exception, for example an unparseable value, returns 0, which is fully
 * transparent black.
 */
internal fun Context.getWLColor(colorKey: Int): Int {
    return try {
        val whiteLabelValue = this.getWhiteLabelString(colorKey)
        // getWhiteLabelString already falls back to the resource string, so this is empty only
        // when the override and the resource are both empty or the override itself is empty.
        if (whiteLabelValue.isNotEmpty()) {
            return Color.parseColor(whiteLabelValue)
        }

        // Reads the resource directly and skips the override map, so an empty override ends up
        // here.
        Color.parseColor(this.getString(colorKey))
    } catch (e: Exception) {
        0
    }
}

/**
 * Gets the WhiteLabel string or resource string based on the current system theme
 * @param [darkThemeId] the string id to extract from the resources and the WhiteLabel configuration when the
 * system is in Dark Theme
 * @param [lightThemeId] the string id to extract from the resources and the WhiteLabel configuration when the
 * system is not in Dark Theme
 */
fun Context.getWLThemeComponent(darkThemeId: Int, lightThemeId: Int): String =
    if ((this.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
        // Unlike getThemedWhiteLabelString, this always follows the system night mode and takes no
        // preferred theme.
        getWhiteLabelString(darkThemeId)
    } else {
        getWhiteLabelString(lightThemeId)
    }

fun Context.isRtl(): Boolean {
        // The match is exact and case-sensitive. Any other value, including "RTL" or an empty
        // string, counts as left-to-right.
        return getWhiteLabelString(R.string.bidi_direction) == "rtl"
    }

/**
 * Sets the language of this app
 * @param [languageCode] the language code of the language to be set, e.g. Arabic is "ar" and English "en", etc...
 */
fun Context.setLocale(languageCode: String?) {
    // A null or empty code leaves the locale untouched. For example, "ar" builds Locale("ar").
    languageCode?.let { language ->
        if (language.isNotEmpty()) {
            val newLocale = Locale(language)
            // Changes the JVM-wide default locale too, so later Locale.getDefault() formatting
            // also follows the new language.
            Locale.setDefault(newLocale)
            val config = resources.configuration
            config.setLocale(newLocale)
            // Mutates this context's Resources in place, so strings read through it afterwards
            // resolve against the new locale.
            resources.updateConfiguration(config, resources.displayMetrics)
        }
    }
}

internal fun Context.getBulletBackgroundColor(preferredTheme: JalteZoSDKThemeInternal) =
    getColor(
        R.string.bullet_background_color_dark,
        R.string.bullet_background_color_light,
        preferredTheme
    )

internal fun Context.getDetailColor(preferredTheme: JalteZoSDKThemeInternal) =
    getColor(R.string.detail_dark_color, R.string.detail_light_color, preferredTheme)

/**
 * Font names come back as raw strings, not typefaces.
 */
internal fun Context.getFontFamilyBold() = getWhiteLabelString(R.string.title_font_name_android)
internal fun Context.getDetailFontFamily() = getWhiteLabelString(R.string.detail_font_name_android)

internal fun Context.getHeaderColor(preferredTheme: JalteZoSDKThemeInternal) =
    getColor(R.string.header_dark_color, R.string.header_light_color, preferredTheme)

internal fun Context.getPrimaryBackgroundColor(preferredTheme: JalteZoSDKThemeInternal) =
    getColor(
        R.string.primary_background_dark_color,
        R.string.primary_background_light_color,
        preferredTheme
    )

internal fun Context.getPrimaryButtonStrokeColor(preferredTheme: JalteZoSDKThemeInternal) =
    getColor(
        R.string.primary_button_dark_stroke_color,
        R.string.primary_button_light_stroke_color,
        preferredTheme
    )

internal fun Context.getPrimaryTextColor(preferredTheme: JalteZoSDKThemeInternal) =
    getColor(R.string.primary_text_dark_color, R.string.primary_text_light_color, preferredTheme)

internal fun Context.getSecondaryBackgroundColor(preferredTheme: JalteZoSDKThemeInternal) =
    getColor(
        R.string.secondary_background_dark_color,
        R.string.secondary_background_light_color,
        preferredTheme
    )

/**
 * Parsing here is not wrapped in try, so a malformed value at the first two steps throws
 * IllegalArgumentException instead of returning 0. For example, in dark mode with an empty stroke
 * color and a secondary background of "#202020", the result is that background color.
 */
internal fun Context.getSecondaryButtonStrokeColor(preferredTheme: JalteZoSDKThemeInternal): Int {
    // Fallback Logic:
    // Iterate values in precedence descending
    // 1. Secondary button stroke color
    // 2. Secondary background color
    // 3. Secondary Text Color
    val currentThemeColorID = if (this.isDarkModeEnabled(preferredTheme))
        R.string.secondary_button_dark_stroke_color
    else
        R.string.secondary_button_light_stroke_color
    // Because getWhiteLabelString falls back to the resource, the next step is reached only when
    // both the override and the resource string for this id are empty.
    var themeValue = this.getWhiteLabelString(currentThemeColorID)
    if (themeValue.isNotEmpty())
        return Color.parseColor(themeValue)

    themeValue = this.getWhiteLabelString(
        if (this.isDarkModeEnabled(preferredTheme))
            R.string.secondary_background_dark_color
        else
            R.string.secondary_background_light_color
    )
    if (themeValue.isNotEmpty())
        return Color.parseColor(themeValue)

    // The last step goes through getColor, which turns parse failures into 0.
    return getSecondaryTextColor(preferredTheme)
}

internal fun Context.getSecondaryTextColor(preferredTheme: JalteZoSDKThemeInternal) =
    getColor(R.string.secondary_text_dark_color, R.string.secondary_text_light_color, preferredTheme)

internal fun Context.getSuperviewColor(preferredTheme: JalteZoSDKThemeInternal) =
    getColor(R.string.superview_dark_color, R.string.superview_light_color, preferredTheme)

/**
 * Passes a null theme, so the drawable is loaded without theme attributes applied.
 */
internal fun Context.getThemedDrawable(
    darkImageID: Int,
    lightImageID: Int,
    preferredTheme: JalteZoSDKThemeInternal = JalteZoSDKThemeInternal.SYSTEM_DEFAULT
): Drawable? =
    if (this.isDarkModeEnabled(preferredTheme))
        ResourcesCompat.getDrawable(this.resources, darkImageID, null)
    else
        ResourcesCompat.getDrawable(this.resources, lightImageID, null)

/**
 * The size and radius getters return their values unparsed, and converting them to numbers is up
 * to callers.
 */
internal fun Context.getDetailsTextSize() =
    this.getWhiteLabelString(R.string.details_text_size_percent)

internal fun Context.getHeadingTextSize() =
    this.getWhiteLabelString(R.string.heading_text_size_percent)

internal fun Context.getButtonTextSize() =
    this.getWhiteLabelString(R.string.button_text_size_percent)

internal fun Context.getButtonCornerRadius() =
    this.getWhiteLabelString(R.string.button_corner_radius)

internal fun Context.getCameraTitleTextSize() =
    this.getWhiteLabelString(R.string.camera_title_text_size_percent)

internal fun Context.getCameraDetailTextSize() =
    this.getWhiteLabelString(R.string.camera_detail_text_size_percent)

/**
 * Follows the same dark or light choice as getColor but returns the resolved string itself.
 */
internal fun Context.getThemedWhiteLabelString(
    stringIdDark: Int,
    stringIdLight: Int,
    preferredTheme: JalteZoSDKThemeInternal = JalteZoSDKThemeInternal.SYSTEM_DEFAULT
): String =
    if (this.isDarkModeEnabled(preferredTheme))
        getWhiteLabelString(stringIdDark)
    else
        getWhiteLabelString(stringIdLight)

/**
 * Extract the String by id from the white label strings
 * @param [stringId] the String id to fetch
 */
internal fun Context.getWhiteLabelString(stringId: Int): String {
    // An id with no mapped key, or a key with no override, falls back to the app's string
    // resource. getString throws if the id is not a string resource.
    val whiteLabelKey = WhiteLabel.idStringMap[stringId]
    return WhiteLabel.strings[whiteLabelKey] ?: getString(stringId)
}

/**
 * Looks up the override by key directly. On a miss, the default id goes through the id-based
 * lookup, so the default can still be overridden.
 */
internal fun Context.getWhiteLabelString(key: String, defaultStringId: Int) =
    WhiteLabel.strings[key] ?: this.getWhiteLabelString(defaultStringId)

internal fun Context.isDarkModeEnabled(
    preferredTheme: JalteZoSDKThemeInternal = JalteZoSDKThemeInternal.SYSTEM_DEFAULT
): Boolean {
    // SYSTEM_DEFAULT reads the night bits of uiMode. Any other preferred value counts as dark only
    // when it is exactly DARK.
    return if (preferredTheme == JalteZoSDKThemeInternal.SYSTEM_DEFAULT)
        (this.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    else
        preferredTheme == JalteZoSDKThemeInternal.DARK
}

/**
 * A single-color ColorStateList tints the image the same way in every state.
 */
internal fun ImageView.setImageTint(color: Int) =
    ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color))

/**
 * True when the colour is closer to black than to white (relative luminance below one half).
 */
internal fun Int.isDarkColor(): Boolean = ColorUtils.calculateLuminance(this) < 0.5

internal fun Context.hideKeyboard(view: View) {
    Log.recordMethod()
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // The flags value is 0, so no hide conditions are applied.
    imm.hideSoftInputFromWindow(
        view.windowToken,
        0
    )
}

/**
 * Confirm is styled with the secondary colors and cancel with the primary ones, always for the
 * system theme. Each button dismisses the dialog and then runs its own callback.
 */
internal fun Context.showConfirmationDialog(
    title: String,
    message: String,
    confirmLabel: String = getWhiteLabelString(R.string.ok),
    cancelLabel: String = getWhiteLabelString(R.string.cancel),
    confirmCallback: (() -> Unit)? = null,
    cancelCallback: (() -> Unit)? = null,
    dismissCallback: (() -> Unit)? = null,
    isCancellable: Boolean = true
) {
    Log.recordMethod()
    val dialog = Dialog(this)
    // When false, the back button and outside touches cannot close the dialog, so only the two
    // buttons can.
    dialog.setCancelable(isCancellable)
    // Must precede setContentView, because Android rejects feature requests once content is set.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(R.layout.dialog_confirmation)
    // A transparent window background lets the layout's own background shape show without the
    // default frame.
    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    // These hard casts throw if the layout lacks a view with the id, unlike the safe casts in
    // showInfoDialog.
    val titleView = dialog.findViewById(R.id.txt_title) as TextView
    titleView.text = title
    val messageView = dialog.findViewById(R.id.txt_message) as TextView
    messageView.text = message

    val confirmButton = dialog.findViewById(R.id.btn_confirm) as MaterialButton
    val preferredTheme = JalteZoSDKThemeInternal.SYSTEM_DEFAULT
    confirmButton.setTextColor(this.getSecondaryTextColor(preferredTheme))
    confirmButton.setBackgroundColor(this.getSecondaryBackgroundColor(preferredTheme))
    // The stroke uses the background color, so the border blends into the fill.
    confirmButton.setStrokeColor(
        ColorStateList.valueOf(
            this.getSecondaryBackgroundColor(
                preferredTheme
            )
        )
    )
    confirmButton.text = confirmLabel
    confirmButton.setOnClickListener {
        dialog.dismiss()
        confirmCallback?.invoke()
    }

    val cancelButton = dialog.findViewById(R.id.btn_cancel) as MaterialButton
    cancelButton.setTextColor(this.getPrimaryTextColor(preferredTheme))
    cancelButton.setBackgroundColor(this.getPrimaryBackgroundColor(preferredTheme))
    cancelButton.setStrokeColor(
        ColorStateList.valueOf(
            this.getPrimaryBackgroundColor(
                preferredTheme
            )
        )
    )
    cancelButton.text = cancelLabel
    cancelButton.setOnClickListener {
        dialog.dismiss()
        cancelCallback?.invoke()
    }

    // Fires on every dismissal, so it also runs after the confirm or cancel button closes the
    // dialog.
    dialog.setOnDismissListener { dismissCallback?.invoke() }

    dialog.show()
}

/**
 * Uses safe casts, so a view missing from dialog_info is skipped rather than throwing.
 */
internal fun Context.showInfoDialog(
    title: String,
    message: String,
    actionLabel: String = getWhiteLabelString(R.string.ok),
    callback: (() -> Unit)? = null
) {
    Log.recordMethod()
    val dialog = Dialog(this)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(R.layout.dialog_info)
    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    val titleView = dialog.findViewById(R.id.txt_title) as? TextView
    titleView?.text = title
    val messageView = dialog.findViewById(R.id.txt_message) as? TextView
    messageView?.text = message

    // The dialog cannot be cancelled, so only the action button's click dismisses it.
    dialog.setCancelable(false)

    val actionButton = dialog.findViewById(R.id.btn_action) as? MaterialButton
    actionButton?.let {
        val preferredTheme = JalteZoSDKThemeInternal.SYSTEM_DEFAULT
        it.setTextColor(this.getPrimaryTextColor(preferredTheme))
        it.setBackgroundColor(this.getPrimaryBackgroundColor(preferredTheme))
        it.setStrokeColor(
            ColorStateList.valueOf(
                this.getPrimaryBackgroundColor(
                    preferredTheme
                )
            )
        )
        it.text = actionLabel
        it.setOnClickListener {
            dialog.dismiss()
            callback?.invoke()
        }
    }

    dialog.show()
}

/**
 * actionLabel is resolved when the call is made, before the overrides are cleared, so the label
 * still honors white label values.
 */
internal fun Context.showInfoLoginDialog(
    title: String,
    message: String,
    actionLabel: String = getWhiteLabelString(R.string.ok),
    callback: (() -> Unit)? = null
) {
    Log.recordMethod()
    val dialog = Dialog(this)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(R.layout.dialog_info_login)
    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    val titleView = dialog.findViewById(R.id.txt_title) as TextView
    titleView.text = title
    val messageView = dialog.findViewById(R.id.txt_message) as TextView
    messageView.text = message

    // Button colors below are taken from the resources, not the white label values; the white
    // label strings are put back once they are read.
    val whiteLabelStrings = HashMap(WhiteLabel.strings)
    // The copy is taken before clearing. getColor catches its own parse errors, so the three color
    // calls below cannot throw and skip the restore.
    WhiteLabel.strings.clear()

    val actionButton = dialog.findViewById(R.id.btn_action) as MaterialButton
    val preferredTheme = JalteZoSDKThemeInternal.SYSTEM_DEFAULT
    actionButton.setTextColor(this.getPrimaryTextColor(preferredTheme))
    actionButton.setBackgroundColor(this.getPrimaryBackgroundColor(preferredTheme))
    actionButton.setStrokeColor(
        ColorStateList.valueOf(
            this.getPrimaryBackgroundColor(
                preferredTheme
            )
        )
    )
    // Restores every override captured above, so later lookups see the white label values again.
    WhiteLabel.strings.putAll(whiteLabelStrings)
    actionButton.text = actionLabel
    actionButton.setOnClickListener {
        dialog.dismiss()
        callback?.invoke()
    }

    dialog.show()
}
