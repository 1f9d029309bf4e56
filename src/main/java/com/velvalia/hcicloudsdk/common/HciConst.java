package com.velvalia.hcicloudsdk.common;

/**库、模块名称定义类 
 * 
 *
 */
public class HciConst {
	/**库定义 */
	public static final class Library{
		/**系统工作库
		 */
		public static final class SYS{
			/** 系统工作库名称 
			 */
			public static final String HCI_SYS = "hci_sys";
			/** 系统工作库Java接口库名称 
			 */
			public static final String HCI_SYS_JNI = "hci_sys_jni";
			
			/** curl库名称
			 */
			public static final String CURL = "curl";
			/** SPEEX音频编解码库名称
			 */
			public static final String JTSPEEX = "jtspeex";
			/** OPUS音频编解码库名称
			 */
			public static final String JTOPUS = "jtopus";
			/** jtz库名称
			 */
			public static final String JTZ = "jtz";
		}
		/** 语音识别库 (Automatic Speech Recognition)，包括云服务和本地识别功能
		 */
		public static final class ASR{
			/** 语音识别库名称
			 */
			public static final String HCI_ASR = "hci_asr";
			/** 语音识别Java接口库名称
			 */
			public static final String HCI_ASR_JNI = "hci_asr_jni";
			
			/** 语音识别云服务库名称
			 */
			public static final String HCI_ASR_CLOUD_RECOG = "hci_asr_cloud_recog";
			/** 本地语音识别引擎库名称
			 */
			public static final String HCI_ASR_LOCAL_RECOG = "hci_asr_local_recog";
			/** 本地语音识别V4引擎库名称
			 */
			public static final String HCI_ASR_LOCAL_V4_RECOG = "hci_asr_local_v4_recog";
			/** 本地语音识别FT引擎库名称
			 */
			public static final String HCI_ASR_LOCAL_FT_RECOG = "hci_asr_local_ft_recog";
		}
		/** 手写识别库(Handwriting Recognition)
		 */
		public static final class HWR{
			/** 手写识别库名称
			 */
			public static final String HCI_HWR = "hci_hwr";
			/** 手写识别Java接口库名称
			 */
			public static final String HCI_HWR_JNI = "hci_hwr_jni";
			
			/** 手写识别云服务库名称
			 */
			public static final String HCI_HWR_CLOUD_RECOG = "hci_hwr_cloud_recog";
			/** 手写本地库
			 */
			public static final String HCI_HWR_LOCAL_RECOG = "hci_hwr_local_recog";
			/** 手写联想词识别引擎库名称
			 */
			public static final String HCI_HWR_ASSOCIATE = "hci_hwr_associate";
			/** 手写笔迹（penscript）库名称
			 */
			public static final String HCI_HWR_PENSCRIPT = "hci_hwr_penscript";
		}
		/** 自然语言理解库(Natural Language Understanding)
		 */
		public static final class NLU{
			/** 自然语言理解库名称
			 */
			public static final String HCI_NLU = "hci_nlu";
			/** 自然语言智能Java接口库名称
			 */
			public static final String HCI_NLU_JNI = "hci_nlu_jni";
			
			/** 自然语言理解云服务库名称
			 */
			public static final String HCI_NLU_CLOUD_RECOG = "hci_nlu_cloud_recog";
		}
		
		/** 光学文字识别库(Optical Character Recognition)
		 */
		public static final class OCR{
			/** 文字识别库名称
			 */
			public static final String HCI_OCR = "hci_ocr";
			/** 文字识别Java接口库名称
			 */
			public static final String HCI_OCR_JNI = "hci_ocr_jni";
			
			/** 文字识别云服务库名称
			 */
			public static final String HCI_OCR_CLOUD_RECOG = "hci_ocr_cloud_recog";
			/** OCR本地识别库名称
			 */
			public static final String HCI_OCR_LOCAL_RECOG = "hci_ocr_local_recog";
			/** 名片识别库名称
			 */
			public static final String HCI_OCR_LOCAL_RECOG_BIZCARD = "hci_ocr_local_recog_bizcard";
			/** 表单识别库名称
			 */
			public static final String HCI_OCR_LOCAL_RECOG_FORM = "iRead_Form";
			/** 模板识别库名称
			 */
			public static final String HCI_OCR_LOCAL_RECOG_TEMPLATE = "hci_ocr_local_recog_template";
		}
		/** 声纹识别库(Voiceprint Recognition)
		 */
		public static final class VPR{
			/** 声纹识别库名称
			 */
			public static final String HCI_VPR = "hci_vpr";
			/** 声纹识别Java接口库名称
			 */
			public static final String HCI_VPR_JNI = "hci_vpr_jni";
			
			/** 声纹识别云服务库名称
			 */
			public static final String HCI_VPR_CLOUD_RECOG = "hci_vpr_cloud_recog";
			/** 声纹识别本地库名称
			 */
			public static final String HCI_VPR_LOCAL_RECOG = "hci_vpr_local_recog";
		}
		/** 语音合成库(Text-To-Speech)，包括云端语音合成和本地语音合成功能 
		 */
		public static final class TTS{
			/** 语音合成库名称
			 */
			public static final String HCI_TTS = "hci_tts";
			/** 语音合成Java接口库名称
			 */
			public static final String HCI_TTS_JNI = "hci_tts_jni";
			
			/** 语音合成云服务库名称
			 */
			public static final String HCI_TTS_CLOUD_SYNTH = "hci_tts_cloud_synth";
			/** 语音合成本地库名称
			 */
			public static final String HCI_TTS_LOCAL_SYNTH = "hci_tts_local_synth";
			/** 语音合成V6本地库
			 */
			public static final String HCI_TTS_LOCAL_V6_SYNTH = "hci_tts_local_v6_synth";
			/** 语音合成V6-v5合音本地库
			 */
			public static final String HCI_TTS_LOCAL_V6_V5_SYNTH = "hci_tts_local_v6-v5_synth";
			/** 语音合成N6本地库
			 */
			public static final String HCI_TTS_LOCAL_N6_SYNTH = "hci_tts_local_n6_synth";
			/** 语音合成N6-V5合音本地库
			 */
			public static final String HCI_TTS_LOCAL_N6_V5_SYNTH = "hci_tts_local_n6-v5_synth";
			/** 语音合成N4本地库
			 */
			public static final String HCI_TTS_LOCAL_N4_SYNTH = "hci_tts_local_n4_synth";
		}
		/** 机器翻译库 (Machine Translation)
		 */
		public static final class MT{
			/** 机器翻译库名称
			 */
			public static final String HCI_MT = "hci_mt";
			/** 机器翻译JNI接口库名称
			 */
			public static final String HCI_MT_JNI = "hci_mt_jni";
			
			/** 机器翻译云服务库名称
			 */
			public static final String HCI_MT_CLOUD_TRANS = "hci_mt_cloud_trans";
		}
		/** 知识库
		 */
		public static final class KB{
			/** 知识库名称
			 */
			public static final String HCI_KB = "hci_kb";
			/** 知识库JNI接口库名称
			 */
			public static final String HCI_KB_JNI = "hci_kb_jni";
			
			/** 知识库本地库名称
			 */
			public static final String HCI_KB_LOCAL_RECOG = "hci_kb_local_recog";
		}
		
		/**指纹识别库(Finger Print Recognition)
		 */
		public static final class FPR{
			/** 指纹识别库名称
			 */
			public static final String HCI_FPR= "hci_fpr";
			/** 指纹识别Java接口库名称
			 */
			public static final String HCI_FPR_JNI = "hci_fpr_jni";
			
			/** 指纹识别云服务库名称
			 */
			public static final String HCI_FPR_CLOUD_RECOG = "hci_fpr_cloud_recog";
			/** 指纹识别本地库名称
			 */
			public static final String HCI_FPR_LOCAL_RECOG = "hci_fpr_local_recog";
		}
	}
}
