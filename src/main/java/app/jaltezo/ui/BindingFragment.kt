/*
 * Base fragment that inflates a data-binding layout through the constructor's function, runs the
 * subclass initialize hook on it, and drops it in onDestroyView. It also counts clicks on any view
 * passed to initTouchCounter and resets that count in each onStart.
 */
package app.jaltezo.ui

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment

open class BindingFragment<Binding: ViewDataBinding>(
    private val inflateMethod: (inflater: LayoutInflater, container: ViewGroup?, attachToRoot: Boolean) -> Binding
): Fragment() {
    private var _binding: Binding?=null
    val binding get() = _binding!!
    var touchCount = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = inflateMethod(inflater, container, false)
        binding.lifecycleOwner = this
        // Runs after lifecycleOwner is set, so LiveData bound in the layout is observed with this
        // fragment's lifecycle.
        binding.initialize()
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * requireContext throws if the fragment is not attached.
     */
    fun hasCameraPermission(): Boolean {
        return requireContext().checkSelfPermission(android.Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
    }

    fun initTouchCounter(view:View?) {
        view?.setOnClickListener { touchCount++ }
    }

    open fun Binding.initialize() {}

    override fun onStart() {
        super.onStart()
        touchCount=0
    }
}
