// Stand-in for the host's post-processor publishing CAR file-download beans over REST. Plain: no REST
// server here, beans pass unchanged.
package com.pb.spectrum.platform.server.common.filedownload.server;

import org.apache.camel.CamelContext;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;

public class FileDownloadBeanPostProcessor implements BeanPostProcessor {
    public void setApplicationContext(ApplicationContext applicationContext) {
    }

    public void setRestCamelContext(CamelContext restCamelContext) {
    }
}
