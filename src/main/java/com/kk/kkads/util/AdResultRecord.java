package com.kk.kkads.util;

/**
 * 广告结果记录
 */
public class AdResultRecord {
}
