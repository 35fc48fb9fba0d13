package net.mivorio.dev715649.app1003173;

import android.widget.Toast;

// Referenced classes of package net.mivorio.dev715649.app1003173:
//            Audio562146

final class Audio562146$19
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Closes dialog 3 without showing track details. The 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Audio562146$19(Audio562146 audio)
    {
        owner = audio;
    }

    private final Audio562146 owner;
}
