package com.cydefen.ref;

parcelable DownloadStatus;
