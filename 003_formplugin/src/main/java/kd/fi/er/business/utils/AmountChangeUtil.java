package kd.fi.er.business.utils;

public class AmountChangeUtil {
}
