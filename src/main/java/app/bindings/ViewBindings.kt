package app.bindings

import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.databinding.BindingAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.BaseListAdapter
import app.adapter.AlroVanBaseAdapter
import app.util.AppLockUtils
import app.util.ItemType
import app.util.SecureItemScreen
import app.util.SharePermissionMapper
import com.telravio.directcontrol.activity.view.IdentityRecyclerView
import com.telravio.mdm.samsung.R
import app.util.SecureItemFieldType

/**
 * Data-binding adapters that set views' visibility, card colours, images, text and RecyclerView
 * layout managers from string-typed item, field and screen kinds. Most adapters turn the string
 * into an enum with valueOf, which throws IllegalArgumentException for any name that is not a
 * constant, so bound strings must match constant names exactly. Where an adapter checks for null,
 * a null kind hides the view or falls back to a default. The one- and two-attribute overloads of
 * the same binding name are chosen by which attributes the layout sets.
 */
object ViewBindings {

    @JvmStatic
    @BindingAdapter("visibleIfNotEmptyCustom")
    fun setVisibleIfNotEmpty(view: View, value: String?) {
        // GONE rather than INVISIBLE, so a null or empty value also frees the view's space in the
        // layout.
        view.visibility = if (value.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    @JvmStatic
    @BindingAdapter("visible")
    fun setProgressVisible(progressBar: ProgressBar, visible: Boolean) {
        progressBar.visibility = if (visible) View.VISIBLE else View.GONE
    }

    @SuppressLint("ResourceAsColor")
    @JvmStatic
    @BindingAdapter("setCardColorByType","value")
    fun setCardColorByType(view: CardView, itemType: String?, value: String?) {
        view.visibility = View.VISIBLE
        // A non-empty value wins over the type and turns the card white. Only with no value does a
        // Password type get the password colour; any other type, or null, gets the notes colour.
        if (!value.isNullOrEmpty()) {
            view.setCardBackgroundColor(ContextCompat.getColor(view.context, android.R.color.white))
        }else if (itemType != null && ItemType.valueOf(itemType) == ItemType.Password) {
            view.setCardBackgroundColor(ContextCompat.getColor(view.context, R.color.sec_password_list))
        } else {
            view.setCardBackgroundColor(ContextCompat.getColor(view.context, R.color.sec_notes_list))
        }
    }


    @JvmStatic
    @BindingAdapter("android:text")
    fun setFormattedText(view: TextView, value: String?) {
        // A null or empty value shows "-" instead of going through the date formatter.
        view.text = if (!value.isNullOrEmpty()) SharePermissionMapper.formatDisplayDateTime(value) else "-"
    }

    @JvmStatic
    @BindingAdapter("itemImage","itemType")
    fun setItemImage(view: ImageView, path: String?,itemType:String?) {
        // A file path takes priority over the type; decodeFile returns null for an unreadable
        // file, which leaves the view with no bitmap. With neither a path nor a type, the view is
        // left unchanged.
        if (!path.isNullOrEmpty()) {
            view.setImageBitmap(BitmapFactory.decodeFile(path))
        }else if(!itemType.isNullOrEmpty()){
           val imageType = ItemType.valueOf(itemType)
                   if(imageType == ItemType.Password) {
                           view.setImageDrawable(ContextCompat.getDrawable(view.context,R.drawable.ic_securepasswords))
                   }else{
                           view.setImageDrawable(ContextCompat.getDrawable(view.context,R.drawable.ic_securenote))
                   }

        }
    }

    @JvmStatic
    @BindingAdapter("setCredentialsVisibility")
    fun setCredentialsVisibility(view: View, type: String) {
        // type is non-null here, so it must always be a valid SecureItemFieldType name or valueOf
        // throws.
        view.visibility = if (SecureItemFieldType.valueOf(type) == SecureItemFieldType.credentials) View.VISIBLE else View.GONE
    }

    @JvmStatic
    @BindingAdapter("setCustomFieldsVisibility")
    fun setCustomFieldsVisibility(view: View, type: String) {
        view.visibility = if (SecureItemFieldType.valueOf(type) == SecureItemFieldType.customFields) View.VISIBLE else View.GONE
    }

    @JvmStatic
    @BindingAdapter("setNotesVisibility")
    fun setNotesVisibility(view: View, type: String) {
        val fieldType = SecureItemFieldType.valueOf(type)
        // Both notes and passwordnotes show the notes section.
        view.visibility = if (fieldType == SecureItemFieldType.notes || fieldType == SecureItemFieldType.passwordnotes) View.VISIBLE else View.GONE
    }

    @JvmStatic
    @BindingAdapter("setSecureNoteVisibility")
    fun setSecureNoteVisibility(view: View, itemType: String?) {
        view.visibility = if (itemType != null && ItemType.valueOf(itemType) == ItemType.SecureNote) View.VISIBLE else View.GONE
    }

    @JvmStatic
    @BindingAdapter(value = ["setSecureNoteVisibility","value"],requireAll = true)
    fun setSecureNoteVisibility(view: View, itemType: String?,value: String?) {
        // Unlike the single-attribute overload, this one also keeps the view hidden until value is
        // non-empty.
        view.visibility = if (itemType!= null && value!=null && !value.isEmpty()&& ItemType.valueOf(itemType) == ItemType.SecureNote) View.VISIBLE else View.GONE
    }

    @JvmStatic
    @BindingAdapter("setPasswordVisibility")
    fun setPasswordVisibility(view: View, itemType:String?) {
        view.visibility = if (itemType != null && ItemType.valueOf(itemType) == ItemType.Password) View.VISIBLE else View.GONE
    }

    @JvmStatic
    @BindingAdapter(value = ["setPasswordVisibility","value"],requireAll = true)
    fun setPasswordVisibility(view: View, itemType:String?,value: String?) {
        // Same rule as the two-attribute secure-note overload: the type alone is not enough
        // without a non-empty value.
        view.visibility = if (itemType != null && value!= null && !value.isEmpty()&& ItemType.valueOf(itemType) == ItemType.Password) View.VISIBLE else View.GONE
    }

    @JvmStatic
    @BindingAdapter("setLayoutManagerForType")
    fun setLayoutManagerForType(view: IdentityRecyclerView, type: String) {
        // On a tablet, the list screens get a grid whose span count comes from
        // getOrientationLockValue; on a phone they get a single-column list, as the item view
        // always does. Any other screen keeps its current layout manager.
        when (SecureItemScreen.valueOf(type)) {
            SecureItemScreen.SecureItemList, SecureItemScreen.SearchUsersList -> {
                if (AppLockUtils.isTablet(view.context)) {
                    view.layoutManager = GridLayoutManager(view.context, AppLockUtils.getOrientationLockValue(view.context))
                } else {
                    view.layoutManager = LinearLayoutManager(view.context)
                }
            }
            SecureItemScreen.SecureItemView -> {
                view.layoutManager = LinearLayoutManager(view.context)
            }
            else -> {}
        }
    }

    @JvmStatic
    @BindingAdapter("android:text")
    fun setDateText(view: EditText, date: Long) {
        // 0 means no date, so the field is left untouched rather than cleared.
        if (date != 0L) {
            view.setText(SharePermissionMapper.formatDisplayDate(date))
        }
    }

    @JvmStatic
    @BindingAdapter(value = ["masked","showMask"],requireAll = true)
    fun setMaskedText(view: TextView, text: String?, showMask: Boolean) {
        // Masking keeps the length, so "abc" shows "***"; null gives an empty string in both
        // modes.
        val maskedText = if (showMask) {
            "*".repeat(text?.length ?: 0)
        } else {
            text ?: ""
        }
        view.text = maskedText
    }

    @JvmStatic
    @BindingAdapter("items")
    fun setAdapterItems(recyclerView: RecyclerView, data: List<BaseListAdapter.ListItem<*>>?) {
        // The adapter must be a AlroVanBaseAdapter or null. Items are ignored until both data
        // and an adapter are present.
        val adapter = recyclerView.adapter as AlroVanBaseAdapter<*, *, *>?
        if (data != null && adapter != null) {
            // setItems receives the list as given; no copy or filtering happens here.
            adapter.setItems(data)
        }
    }
}
