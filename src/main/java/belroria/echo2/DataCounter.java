/*
 * Lets a node's displayed count be read and replaced, as PageNumberData does.
 */
package belroria.echo2;

interface DataCounter {

	int getCount();

	void setCount(int count);

}
