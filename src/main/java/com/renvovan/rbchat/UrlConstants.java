package com.renvovan.rbchat;

/**
 * The H5 pages of the attendance menu, on the same web front end as the pages AppConfig names.
 */
public interface UrlConstants {

	// 考勤设置
	String SIGN_SETTING_URL = AppConfig.webBaseUrl + "/pages/workFlow/attendanceSetting/index";
	// 考勤统计
	String SIGN_STATISTIC_URL = AppConfig.webBaseUrl + "/pages/workFlow/attendanceStatistic/index";
}
