package com.wellatix.recordcall.pro.util;

import android.content.Context;

import com.google.android.gms.drive.c;
import com.google.android.gms.drive.d;
import com.google.android.gms.drive.f;
import com.google.android.gms.drive.h;
import com.google.android.gms.drive.j;
import com.google.android.gms.drive.o;
import com.google.android.gms.drive.q;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DriveUploadTask extends GoogleApiTask<Void, Void, o> {

    private com.google.android.gms.drive.h driveFolder = null;
    private String[] filePaths;

    public interface UploadCallback {
        void onUploadFinished(boolean success);
    }

    @Override
    protected o runInBackground(Void... voids) {
        return uploadFiles(voids);
    }

    @Override
    protected void onPostExecute(o driveFile) {
        notifyResult(driveFile);
    }

    public DriveUploadTask(Context context, com.google.android.gms.drive.h targetFolder, String[] fileNeedUpload) {
        super(context);
        this.driveFolder = targetFolder;
        filePaths = fileNeedUpload;
    }

    public static final int BUFFER_SIZE = 5 * 1024;

    protected o uploadFiles(Void... voids) {
        o driveFile = null;
        j.a res = null;
        for (String filePath : filePaths) {
            d.a contentResult = c.f.a(getApiClient()).await();
            if (!contentResult.getStatus().isSuccess()) return null;

            f con = contentResult.a();
            OutputStream outputStream = con.e();

            File file = new File(filePath);
            if (!file.exists()) return null;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                int nbRead;
                byte[] data = new byte[BUFFER_SIZE];
                while ((nbRead = fis.read(data)) != -1) {
                    outputStream.write(data, 0, nbRead);
                }
                outputStream.close();
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    if (fis != null) {
                        fis.close();
                    }
                    outputStream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
                return null;
            }

            String fileName = file.getName();
            String extension = fileName.substring(fileName.lastIndexOf(".") + 1);

            q changeSet = new q.a()
                    .d(fileName)
                    .c("audio/" + extension)
                    .b();

            if (driveFolder == null) {
                driveFolder = c.f.b(getApiClient());
            }

            h.a result2 = driveFolder.a(getApiClient(), changeSet, con).await();

            if (!result2.getStatus().isSuccess()) return null;

            res = result2.a().b(getApiClient()).await();
            if (!res.getStatus().isSuccess()) return null;
        }
        if (res != null) {
            driveFile = res.a();
        }
        return driveFile;
    }

    protected void notifyResult(o driveFile) {
        super.onPostExecute(driveFile);
        if (driveFile == null) {
            if (uploadCallback != null) {
                uploadCallback.onUploadFinished(false);
            }
        } else {
            if (uploadCallback != null) {
                uploadCallback.onUploadFinished(true);
            }
        }
    }

    private UploadCallback uploadCallback = null;

    public DriveUploadTask setUploadCallback(UploadCallback uploadCallback) {
        this.uploadCallback = uploadCallback;
        return this;
    }
}
