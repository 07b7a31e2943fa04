package netbank.firm.service;

import netbank.firm.util.CibProfile;

/**
 * Client operations against the bank service, built on a CibProfile.
 */
public interface MessageService {

    /**
     * 获取Profile
     * @return
     */
    CibProfile getProfile();

    /**
     * 测试联通性<br>
     * 发送空包，返回成功或者失败 <br>
      * @return
     */
    boolean isConnectable();

    /**
     * 服务端有MBFE(HTTPS-1.1 协议访问url)专用底层指令通信。<br>
     * (除文件下载上传功能指令以外，可以通过此函数进行交易访问和⽹络咨询测试，⽅法为银⾏底层专⽤指令<br>
     * 通信测试指令 souceData 为空:999999999999999999)
     * @param sourceData  默认测试：999999999999999999
     * @return
     * @throws Exception
     */
    String postData_noMBFE(String sourceData) throws Exception;


    /**
     * 服务端有MBFE(HTTPS- 1.1 协议访问 url) 专用底层指令通信。<br>
     * 除文件下载上传功能指令以外，可以通过此函数进行交易访问和网络咨询测试，⽅法为银⾏底层专⽤指令<br>
     * （通信测试指令 souceData 为空:999999999999999999）
     * @param sourceData 默认测试：999999999999999999
     * @return
     * @throws Exception
     */
    String postData(String sourceData) throws Exception;

    /**
     * 更新后的ClientLess 正式环境专用底层专用指令通信（MBFE 协议），其他同上
     * @param sourceData 默认测试：999999999999999999
     * @return
     * @throws Exception
     */
    String postDataNoMBFEByNetty(String sourceData) throws Exception;
}
