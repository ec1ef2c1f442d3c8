package com.cydefen;

import com.cydefen.ref.DownloadStatus;
import com.cydefen.ref.DownloadProgress;

interface IDownloadService {
	void start(int downloadIndex);
	void stop();
	DownloadStatus getDownloadStatus();
	DownloadProgress getDownloadProgress();
	void changeProgress(boolean isActivity);
	void setDownloadIndex(int index);
}
