/*
 * Pairs recorded audio bytes with a voice activity detection state, which is one of the VAD_
 * constants from 0 to 5.
 */
package com.velvalia.hcicloudsdk.common.asr;

/** 录音过程中检测结果
 * 
 *
 */
public class VoiceCheckResult {
	
	/** 检测中*/
	public static final int VAD_DETECTING = 0;
	/** 用户停止录音*/
	public static final int VAD_USER_STOP = 1;
	/** 缓冲区满*/
	public static final int VAD_BUFF_FULL = 2;
	/** 检测到声音开始*/
	public static final int VAD_VOICE_BEGIN = 3;
	/** 检测到声音结束*/
	public static final int VAD_VOICE_END = 4;
	/** 无声音输入检测*/
	public static final int VAD_NO_VOICE_INPUT = 5;
	
	/** 录音结果*/
	private byte[] voiceData;
	/** 当前状态*/
	private int voiceCheckState;
	
	public int getVoiceCheckState() {
		return voiceCheckState;
	}
	/**
	 * Accepts any int without checking it against the VAD_ constants.
	 */
	public void setVoiceCheckState(int voiceCheckState) {
		this.voiceCheckState = voiceCheckState;
	}
	public byte[] getVoiceData() {
		return voiceData;
	}
	/**
	 * Stores the array reference as given, so later changes to that array show through
	 * getVoiceData.
	 */
	public void setVoiceData(byte[] voiceData) {
		this.voiceData = voiceData;
	}
	
}
