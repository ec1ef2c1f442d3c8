package com.cydefen.ref;

parcelable DownloadProgress;
