/*
 * Click handler that opens the file at a fixed path through ChatAdapter.openFile if it exists on
 * disk. Otherwise it shows a "file does not exist" toast, and with a null path it does nothing.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.io.File;

final class FileOpenClickListener implements View.OnClickListener
{
    final ChatAdapter  adapter;
    final String       filePath;

    FileOpenClickListener(ChatAdapter adapter, String filePath)
    {
        this.adapter = adapter;
        this.filePath = filePath;
    }

    public final void onClick(View view)
    {
        if (filePath != null)
        {
            File file = new File(filePath);
            if (file.exists())
            {
                ChatAdapter.openFile(adapter, file);
            } else
            {
                Toast.makeText(adapter.context.getApplicationContext(), R.string.file_does_not_exist, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
