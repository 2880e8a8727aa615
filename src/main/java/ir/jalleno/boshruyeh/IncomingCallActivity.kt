// SKELETON (to be written by the calls work).
package ir.jalleno.boshruyeh

import androidx.appcompat.app.AppCompatActivity

class IncomingCallActivity : AppCompatActivity()
