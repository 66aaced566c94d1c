/*
 * Looks up the class name registered under a service key in the standard configuration and calls a
 * named public method on that class by reflection. A blank registration returns the sentinel "-1"
 * without making any call. Unchecked exceptions thrown by the extension reach the caller
 * unchanged. Lookup or invocation failures are logged and rethrown as business exceptions.
 */
package kd.fi.er.business.expand;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/** 扩展服务入口：服务实现类在 er_stdconfig 中按服务标识登记 */
public class ErExpandServiceFacade {

	private static final Log log = LogFactory.getLog(ErExpandServiceFacade.class);

	private static final ErExpandServiceFacade INSTANCE = new ErExpandServiceFacade();

	public static ErExpandServiceFacade get() {
		return INSTANCE;
	}

	/** 未登记扩展服务时返回"-1" */
	public Object invokeExtService(String serviceKey, String methodName, Object[] args, Class<?>[] argTypes) {
		String className = ErStdConfig.get(serviceKey);
		if (StringUtils.isBlank(className)) {
			return "-1";
		}
		try {
			Class<?> clazz = Class.forName(className.trim());
			Method method = clazz.getMethod(methodName, argTypes);
			// Static methods are invoked with no target. Otherwise a new instance is built on
			// every call through the no-argument constructor.
			Object target = Modifier.isStatic(method.getModifiers()) ? null : clazz.getDeclaredConstructor().newInstance();
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// The extension's own runtime exception is unwrapped so callers see the original
			// error. A checked cause is wrapped in a business exception that carries its text.
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			throw new KDBizException(String.valueOf(e.getCause()));
		} catch (ReflectiveOperationException e) {
			log.error("invokeExtService " + serviceKey + " failed", e);
			throw new KDBizException(String.format(ResManager.loadKDString("扩展服务%s调用失败：%s", "ErExpandServiceFacade_0", "fi-er-opplugin"), serviceKey, e));
		}
	}
}
