package obvatia.dal.garment;

import org.springframework.stereotype.Component;

/** Helper of the status quo processes (items, sets and mats in circulation per customer). */
@Component
public class SQProcessHelper
{
}
