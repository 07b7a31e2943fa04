/*
 * Replaces an outgoing frame's body with its SM2 ciphertext under the bank key held in Config. It
 * sets the encrypted bit and keeps the other flags.
 */
package netbank.firm.encoder;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

import netbank.firm.base.GMUtils;
import netbank.firm.config.Config;
import netbank.firm.exception.DcfirmException;
import netbank.firm.exception.ExceptionCode;
import netbank.firm.model.Message;

import org.apache.commons.lang.StringUtils;

/**
 * SM2-encrypts the body under the bank's public key held by Config.
 */
public class EncryptEncoder extends MessageToMessageEncoder<Message> {

	@Override
	protected void encode(ChannelHandlerContext ctx, Message msg, List<Object> out) throws Exception {
		Config config = Config.getInstance();
		// Fails with C004 before encrypting when either coordinate is missing;
		// ContentUtil.loadBankKey is what fills them.
		if (StringUtils.isEmpty(config.getSm2PublicKeyX()) || StringUtils.isEmpty(config.getSm2PublicKeyY())) {
			throw new DcfirmException(ExceptionCode.C004.getCode(), "银行SM2公钥未加载");
		}
		msg.setBody(GMUtils.sm2Encrypt(msg.getBody(), config.getSm2PublicKeyX(), config.getSm2PublicKeyY()));
		msg.setFlags(msg.getFlags() | Message.FLAG_ENCRYPTED);
		out.add(msg);
	}
}
