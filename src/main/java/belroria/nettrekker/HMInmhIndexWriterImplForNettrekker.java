/*
 * Subclass that adds no behaviour; writeIndex simply delegates to the parent.
 */
package belroria.nettrekker;

import belroria.search.HMInmhIndexWriterImpl;

class HMInmhIndexWriterImplForNettrekker extends HMInmhIndexWriterImpl {
    
    @Override
    public void writeIndex() throws Exception {
        super.writeIndex();
    }

}
