/*
 * Keeps one shared codec store and routes TLV messages through it. Type classes are registered
 * into the store once, and headers are built with a running message number. Whole messages, bodies
 * or headers are encoded and decoded by passing the store to TlvCodecUtil. A full decode splits
 * the array into a fixed-length header and a body sized by the header's length field. Entry points
 * print caught exceptions and return null instead of throwing.
 */
package com.renvatec.tlv.vl;

import com.lib.commonlib.utils.DataJsonTranslation;
import com.lib.commonlib.utils.MLog;
import com.lib.commonlib.utils.bytes.ByteTools;
import com.renvatec.tlv.meta.TlvFieldMeta;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 类描述：原 TLV 编解码 管理类
 */
public class TlvManagerVL {
	/** TLV 管理类对象 */
	private static volatile TlvManagerVL instance = null;
	/** 报文编号 */
	private AtomicInteger messageId = new AtomicInteger(0);
	/** 注册Tlv 标记，默认设置为 false */
	private boolean addTypeFlag = false;
	/** Tlv 编解码管理类 */
	private DefaultTlvStore defaultTlvStore;
	
	private TlvManagerVL() {
		try {
			defaultTlvStore = new DefaultTlvStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 方法描述：获取 TLV 管理类对象
	 */
	public static TlvManagerVL getInstance() {
		// Double-checked locking; the field is volatile so a thread that skips the lock sees a
		// fully constructed instance.
		if (instance == null) {
            synchronized (TlvManagerVL.class) {
                if (instance == null) {
                    instance = new TlvManagerVL();
                }
            }
        }
        return instance;
	}
	
	/**
	 * 方法描述：注册 Tlv，只在第一次调用时生效
	 */
	public void addTypeMetaCache(List<Class> typeClassList){
		// The flag is set before the loop, so only the first list is registered; later calls do
		// nothing, even with different classes.
		if(!addTypeFlag){
			addTypeFlag = true;
			for (Class typeClass : typeClassList) {
				try {
					// A failing class is printed and skipped, and the rest of the list is still
					// registered.
					defaultTlvStore.addTypeMetaCache(typeClass);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 方法描述：构建 TLV 头部信息
	 */
	public TlvAccessHeader buildHeader(TlvSignal signal) {
		return buildHeader(TlvSignal.getMsgCode(signal), TlvSignal.getModuleId(signal));
	}

	/**
	 * 方法描述：构建 TLV 头部信息，报文编号自增，溢出后重置为 0
	 */
	public TlvAccessHeader buildHeader(int msgCode, int moduleId) {
		int msgId;
		// getAndIncrement wraps after Integer.MAX_VALUE: the call that gets MAX_VALUE leaves the
		// counter at MIN_VALUE, the next call gets MIN_VALUE and resets the counter to 0, and the
		// call after that gets 0.
		synchronized (this) {
			msgId = messageId.getAndIncrement();
	        if (msgId == Integer.MIN_VALUE) {
	        	messageId.set(0);
	        }
	    }
		return TlvCodecUtil.buildHeader(msgId, moduleId, msgCode);
	}
	
	/**
	 * 方法描述：构建 TLV 头部信息
	 */
	public TlvAccessHeader buildHeader(int msgCode, int moduleId, int messageId) {
		// The supplied message number is used as is; the running counter is not touched.
		return TlvCodecUtil.buildHeader(messageId, moduleId, msgCode);
	}

	/**
	 * 方法描述：编码 TLV 报文
	 */
	public byte[] encodeData(TlvSignal message) {
		byte[] protocolData = null;
		try {
            protocolData = TlvCodecUtil.encodeSignal(message, defaultTlvStore);
        } catch (Exception e) {
            e.printStackTrace();
        }
		return protocolData;
	}
	
	/**
	 * 方法描述：编码 TLV 报文体
	 */
	public byte[] encodeTlvSignalBody(TlvSignal value){
		byte[] encodeData = null;
		try {
			// Metadata is looked up by the value's runtime class; a null value throws here, is
			// caught, and yields null.
			TlvFieldMeta tlvFieldMeta = defaultTlvStore.getTlvFieldMeta(value.getClass());
			encodeData = TlvCodecUtil.encodeTlvSignal(value, tlvFieldMeta, defaultTlvStore);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encodeData;
	}

	/**
	 * 方法描述：解码 TLV 报文（10 字节头部 + 报文体）
	 */
	public TlvSignal decode(byte[] protocolData) {
		if (protocolData == null || protocolData.length < TlvAccessHeader.HEADER_LENGTH) {
            return null;
        }
        byte[] headData = new byte[TlvAccessHeader.HEADER_LENGTH];
        System.arraycopy(protocolData, 0, headData, 0, headData.length);
        int offset = headData.length;

        TlvAccessHeader head;
        try {
            head = TlvCodecUtil.decodeHeader(TlvAccessHeader.class, headData, defaultTlvStore);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        } catch (InstantiationException e) {
            e.printStackTrace();
            return null;
        }

        // The header's length field counts the header itself, so the body size is that total minus
        // HEADER_LENGTH.
        int len = head.getLength() - TlvAccessHeader.HEADER_LENGTH;
        // If fewer bytes follow the header than the body needs, the header and the raw bytes are
        // logged and null is returned; bytes beyond the declared length are ignored.
        if (protocolData.length - headData.length < len) {
            MLog.e("error data head : " + DataJsonTranslation.objectToJson(head));
            MLog.e("error data : " + ByteTools.bytesToHexString(protocolData));
            return null;
        } else if (len < 0) {
            return null;
        }

        byte[] bodyData = new byte[len];
        System.arraycopy(protocolData, offset, bodyData, 0, bodyData.length);
        offset += bodyData.length;

        TlvSignal tlvSignal = null;
        try {
            tlvSignal = TlvCodecUtil.decodeTlvSignal(head, bodyData, defaultTlvStore);
            if (tlvSignal != null) {
                tlvSignal.setHeader(head);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return tlvSignal;
	}
	
	/**
	 * 方法描述：解码 TLV 报文
	 */
	public TlvSignal decode(int moduleId, int msgCode, byte[] protocolData) {
		TlvSignal tlvSignal = null;
		try {
			tlvSignal = TlvCodecUtil.decodeTlvSignal(moduleId, msgCode, protocolData, defaultTlvStore);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tlvSignal;
	}
	
	/**
	 * 方法描述：解码 TLV 头部信息
	 */
	public <T extends TlvAccessHeader> T decodeHeader(Class<T> headerClass, byte[] protocolData) {
		T head = null;
		try {
			// Only reflection instantiation and access errors are caught; runtime exceptions from
			// TlvCodecUtil reach the caller.
			head = TlvCodecUtil.decodeHeader(headerClass, protocolData, defaultTlvStore);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return head;
	}
	
	/**
	 * 方法描述：解码 TLV 报文体
	 */
	public TlvSignal decodeTlvSignal(TlvAccessHeader head, byte[] bodyData) {
		TlvSignal tlvSignal = null;
        try {
            tlvSignal = TlvCodecUtil.decodeTlvSignal(head, bodyData, defaultTlvStore);
        } catch (Exception e) {
            e.printStackTrace();
        }
		return tlvSignal;
	}
	
}
