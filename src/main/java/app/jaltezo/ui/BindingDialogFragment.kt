/*
 * Base dialog fragment that inflates a data-binding layout through the function passed to its
 * constructor and holds that binding only from onCreateView until onDestroyView.
 */
package app.jaltezo.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.DialogFragment

open class BindingDialogFragment<Binding: ViewDataBinding>(
    private val inflateMethod: (inflater: LayoutInflater, container: ViewGroup?, attachToRoot: Boolean) -> Binding
): DialogFragment() {
    private var _binding: Binding?=null
    /**
     * Throws a NullPointerException if read before onCreateView or after onDestroyView, because
     * _binding is null at those times.
     */
    val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = inflateMethod(inflater, container, false)
        binding.lifecycleOwner = this
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onStart() {
        super.onStart()
    }
}
