/*
 * Shows the outcome of an authentication attempt as a dialog with an animated image, a message and
 * an optional retry button. A caller builds it through newInstance, which stores the dialog type
 * in the fragment arguments. onCreate reads that type back, onCreateView picks the animation, text
 * and button state from it, and onStart starts the frame animation once the view exists. The retry
 * path dismisses the dialog and hands control to the hosting MainDrawerActivity.
 */
package com.telravio.directcontrol.activity

import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.telravio.mdm.samsung.R

class AuthenticationDialogFragment : DialogFragment() {

    /**
     * Holds one of the TYPE_ constants; it is read once in onCreate and then drives how
     * onCreateView fills the layout.
     */
    private var type = TYPE_SUCCESS

    private var gifView: ImageView? = null

    companion object {
        /**type of dialog for a successful authentication**/
        val TYPE_SUCCESS = 1

        /**type of dialog for a failed authentication that can be retried**/
        @JvmStatic
        val TYPE_FAILURE_RETRY = 2

        /**type of dialog for a failed authentication without retry**/
        val TYPE_FAILURE = 3

        /**
         * Create an instance of the dialog fragment for the given dialog type
         */
        @JvmStatic
        fun newInstance(type: Int): AuthenticationDialogFragment {
            val numberOfItemsDialogFragment = AuthenticationDialogFragment()
            val args = Bundle()
            // The key "num" must match the one onCreate reads back, or every dialog falls back to
            // the success layout.
            args.putInt("num", type)
            numberOfItemsDialogFragment.arguments = args
            return numberOfItemsDialogFragment
        }

        /**
         * The cast requires the host activity to be a MainDrawerActivity, and it runs only after
         * the dialog is already dismissed.
         */
        private fun onTryAgainClick(authenticationDF: AuthenticationDialogFragment, view: View) {
            authenticationDF.dismiss()
            (authenticationDF.activity as MainDrawerActivity).selectMenu(8L)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, for example when built by the plain constructor instead of
        // newInstance, the type defaults to success.
        type = arguments?.getInt("num") ?: TYPE_SUCCESS
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.authentication_dialog_layout, container)
        gifView = rootView.findViewById(R.id.iv_authentication_gif)
        val msgView = rootView.findViewById<TextView>(R.id.tv_authentication_msg)!!
        val tryAgainButton = rootView.findViewById<Button>(R.id.btn_try_again)!!

        // A type outside the three constants matches no branch, so the layout keeps its own
        // default image, text and button state.
        if (type == TYPE_SUCCESS) {
            gifView?.setBackgroundResource(R.drawable.success_anim)
            msgView.text = getString(R.string.success_dialog_authentication_succeeded)
            tryAgainButton.visibility = View.GONE
        } else if (type == TYPE_FAILURE_RETRY) {
            gifView?.setBackgroundResource(R.drawable.failure_anim)
            tryAgainButton.visibility = View.VISIBLE
            msgView.text = getString(R.string.success_dialog_authentication_failed)

            tryAgainButton.setOnClickListener { view -> onTryAgainClick(this, view) }
        } else if (type == TYPE_FAILURE) {
            gifView?.setBackgroundResource(R.drawable.failure_anim)
            tryAgainButton.visibility = View.VISIBLE
            msgView.text = getString(R.string.success_dialog_authentication_failed)
            tryAgainButton.visibility = View.GONE
        }


        return rootView
    }


    override fun onStart() {
        super.onStart()
        gifView?.let {
            // The cast needs the background set in onCreateView to be an AnimationDrawable, so it
            // relies on one of the three types having matched.
            val frameAnimation = it.background as AnimationDrawable
            frameAnimation.start()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with(dialog) {
            // Replaces the dialog window's default background with a transparent one, so only the
            // inflated layout is drawn.
            this?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }
}
