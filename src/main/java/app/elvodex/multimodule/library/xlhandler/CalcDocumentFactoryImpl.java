/*
 * Spring component whose factory method returns a new POI-backed document on every call, each with
 * its own fresh workbook.
 */
package app.elvodex.multimodule.library.xlhandler;

import org.springframework.stereotype.Component;

@Component
public class CalcDocumentFactoryImpl  implements CalcDocumentFactory {


    public CalcDocumentFactoryImpl() {

    }

    @Override
    public CalcDocument getDocument()
    {
        return
                new POICalcDocument();
    }

}
