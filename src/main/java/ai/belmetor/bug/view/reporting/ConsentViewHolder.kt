/*
 * Binds one consent row of a RecyclerView, with a checkbox whose state is written back into its
 * ConsentItem, a required marker that only mandatory items show, a description, accessibility info
 * and theming. bind is the only public entry point. It wires the checkbox first, then the marker,
 * the row click, the text, the accessibility info and the theme. Accessibility reads the
 * description text, so it has to run after the text is set. The child views are looked up once per
 * holder and reused on every rebind.
 */
package ai.belmetor.bug.view.reporting

import ai.belmetor.bug.R
import ai.belmetor.bug.userConsent.ConsentItem
import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.model.BelmetorTheme
import ai.belmetor.library.util.ThemeApplier
import android.content.res.ColorStateList
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.recyclerview.widget.RecyclerView

class ConsentViewHolder(
    private val view: View
) : RecyclerView.ViewHolder(view) {

    private val checkBox: CheckBox by lazy {
        view.findViewById(R.id.cb_consent)
    }

    private val requiredLayout: LinearLayout by lazy {
        view.findViewById(R.id.layout_required)
    }

    private val requiredImage: AppCompatImageView by lazy {
        view.findViewById(R.id.required_iv)
    }

    private val checkBoxText: TextView by lazy {
        view.findViewById(R.id.tv_checkbox)
    }

    private val rootLayout: LinearLayout by lazy {
        view.findViewById(R.id.consent_root_layout)
    }

    private val requiredText: TextView by lazy {
        view.findViewById(R.id.required_tv)
    }

    private fun setupAccessibility(checkboxConsent: ConsentItem): LinearLayout =
        this.rootLayout.apply {

            // Built from the text that bind has just set, so a mandatory item labelled "Share
            // logs" is announced as "Share logs, " followed by the required-consent string.
            val accessibilityDescription = StringBuilder(checkBoxText.text)
            if (checkboxConsent.isMandatory()) {
                accessibilityDescription
                    .append(", ")
                    .append(context.getText(R.string.required_consent))
            }
            contentDescription = accessibilityDescription.toString()

            // Announce the whole row as a checkbox mirroring the real checkbox state
            ViewCompat.setAccessibilityDelegate(
                this,
                object : AccessibilityDelegateCompat() {
                    override fun onInitializeAccessibilityNodeInfo(
                        host: View,
                        info: AccessibilityNodeInfoCompat
                    ) {
                        super.onInitializeAccessibilityNodeInfo(host, info)
                        info.className = CheckBox::class.java.name
                        info.isCheckable = true
                        // The checked state is read each time the node info is built, so TalkBack
                        // announces the checkbox's current state after every toggle.
                        info.isChecked = checkBox.isChecked
                    }
                }
            )
        }

    private fun applyTheme(
        theme: BelmetorTheme?,
        checkboxText: TextView,
        requiredText: TextView,
        requiredImage: ImageView
    ) {
        ThemeApplier.applySecondaryTextStyle(checkboxText, theme)
        ThemeApplier.applySecondaryTextStyle(requiredText, theme)
        // A null theme or a zero secondary color leaves the required icon untinted, while both
        // texts still go through ThemeApplier with the possibly null theme.
        theme?.secondaryTextColor?.takeIf { it != 0 }?.let {
            requiredImage.setColorFilter(it)
        }
    }

    private fun bindCheckBox(
        consent: ConsentItem,
        onMandatoryCheckStateChanged: MandatoryCheckListener
    ): ConsentItem {
        checkBox.apply {
            applyCheckDrawables(this)

            setOnCheckedChangeListener(null)
            isChecked = consent.isChecked()
            setOnCheckedChangeListener { _, isChecked ->
                consent.setChecked(isChecked)
                // Only mandatory items notify the callback, so toggling an optional consent
                // changes just the item's own checked flag.
                if (consent.isMandatory()) onMandatoryCheckStateChanged.invoke()
            }
        }
        return consent
    }

    /**
     * The drawables are rebuilt on every bind, and the checked thumb is tinted with the primary
     * color current at that moment. The unchecked thumb keeps its own colors.
     */
    private fun applyCheckDrawables(box: CheckBox) {
        val uncheckedThumb = ContextCompat.getDrawable(box.context, R.drawable.ic_unchecked)
        val checkedThumb = ContextCompat.getDrawable(box.context, R.drawable.ic_checked)?.apply {
            DrawableCompat.setTintList(this, ColorStateList.valueOf(InstabugCore.getPrimaryColor()))
        }
        box.buttonDrawable = StateListDrawable().apply {
            addState(intArrayOf(-android.R.attr.state_checked), uncheckedThumb)
            addState(intArrayOf(android.R.attr.state_checked), checkedThumb)
        }
    }

    fun bind(
        item: ConsentItem,
        onMandatoryCheckStateChanged: MandatoryCheckListener,
        theme: BelmetorTheme?
    ) {
        // Binds the checkbox before the row visibility and text; the checkbox state is restored
        // after the previous item's listener is dropped and before this item's listener is
        // attached, so the restore is reported to neither item.
        bindCheckBox(item, onMandatoryCheckStateChanged)

        requiredLayout.visibility =
            if (item.isMandatory()) {
                View.VISIBLE
            } else View.GONE

        rootLayout.setOnClickListener {
            // Setting isChecked fires the listener from bindCheckBox, so a tap anywhere on the row
            // updates the item and the mandatory callback the same way a tap on the box does.
            checkBox.isChecked = !checkBox.isChecked
        }

        // An item without a description shows the default consent description string instead.
        checkBoxText.text = item.getDescription() ?: view.context.getText(R.string.ibg_consent_default_description)

        setupAccessibility(item)
        applyTheme(theme, checkBoxText, requiredText, requiredImage)
    }
}
