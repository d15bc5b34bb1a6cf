// Stand-in for a widget library's helper over a TextView.
package widgets

import android.widget.TextView

class TextViewHelper(val textView: TextView)
