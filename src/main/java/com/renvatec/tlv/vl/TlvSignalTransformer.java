/*
 * Encodes and decodes a field whose value is itself a TlvSignal by looking up the nested type's
 * metadata in the store and delegating to TlvCodecUtil. For a List field, the nested type is the
 * list's first generic type argument, so each call handles one element. Otherwise the nested type
 * is the field's declared type.
 */
package com.renvatec.tlv.vl;

import com.renvatec.tlv.TlvStore;
import com.renvatec.tlv.meta.TlvFieldMeta;
import com.renvatec.tlv.transform.Transformer;
import com.renvatec.tlv.util.ArrayUtils;
import com.renvatec.tlv.util.Bits;

import java.lang.reflect.ParameterizedType;
import java.util.List;

/**
 * 类描述：数据类编解码器
 */
public class TlvSignalTransformer implements Transformer<TlvSignal, byte[]> {

    /**
     * 方法描述：编码实现，输出 tag(1 字节) + 长度(2 字节) + 数据
     */
	@Override
	public byte[] encode(TlvSignal tlvSignal, TlvFieldMeta tlvFieldMeta, TlvStore tlvStore) throws Exception {
		if (tlvSignal == null) {
            return null;
        }
		if(List.class.isAssignableFrom(tlvFieldMeta.getField().getType())){
			byte[] bytes = TlvCodecUtil.encodeTlvSignal(tlvSignal, tlvStore.getTlvFieldMeta((Class<TlvSignal>)((ParameterizedType)tlvFieldMeta.getField().getGenericType()).getActualTypeArguments()[0]), tlvStore);
			if (bytes != null) {
				byte[] typeBytes = new byte[1];
				typeBytes[0] = (byte) tlvFieldMeta.getTag();
				// The prefix is the field tag cast to one byte, followed by Bits.putShort of the
				// body length cast to short, so only lengths up to Short.MAX_VALUE are kept
				// intact.
				typeBytes = ArrayUtils.addAll(typeBytes, Bits.putShort((short) bytes.length));
				bytes = ArrayUtils.addAll(typeBytes, bytes);
				return bytes;
			}
		}else{
			byte[] bytes = TlvCodecUtil.encodeTlvSignal(tlvSignal, tlvStore.getTlvFieldMeta(tlvFieldMeta.getField().getType()), tlvStore);
			if (bytes != null) {
				byte[] typeBytes = new byte[1];
				typeBytes[0] = (byte) tlvFieldMeta.getTag();
				typeBytes = ArrayUtils.addAll(typeBytes, Bits.putShort((short) bytes.length));
				bytes = ArrayUtils.addAll(typeBytes, bytes);
				return bytes;
			}
		}
		
		// Reached when the nested body encodes to null, so the caller gets no bytes for this
		// field.
		return null;
	}

    /**
     * 方法描述：解码实现
     */
	@Override
	public TlvSignal decode(byte[] bytes, TlvFieldMeta tlvFieldMeta, TlvStore tlvStore) throws Exception {
		if (bytes == null) {
            return null;
        }
		// Decoding picks the element type or the declared type the same way encode does.
		if(List.class.isAssignableFrom(tlvFieldMeta.getField().getType())){
			Class<TlvSignal> type = (Class<TlvSignal>)((ParameterizedType)tlvFieldMeta.getField().getGenericType()).getActualTypeArguments()[0];
			return (TlvSignal) TlvCodecUtil.decodeTlvSignal(bytes, type, tlvStore.getTlvFieldMeta(type), tlvStore);
		}else{
			return (TlvSignal) TlvCodecUtil.decodeTlvSignal(bytes, tlvFieldMeta.getField().getType(), tlvStore.getTlvFieldMeta(tlvFieldMeta.getField().getType()), tlvStore);
		}
	}
}
