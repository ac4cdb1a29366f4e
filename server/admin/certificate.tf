<hr>
<table>
<tr><td>Type</td><td>%type%</td></tr>
<tr><td>Version</td><td>%version%</td></tr>
<tr><td>Subject</td><td>%subject%</td></tr>
<tr><td>Issuer</td><td>%issuer%</td></tr>
<tr><td>Serial number</td><td>%serial_number%</td></tr>
<tr><td>Valid</td><td>%is_valid%</td></tr>
<tr><td>Valid from</td><td>%valid_from%</td></tr>
<tr><td>Valid to</td><td>%valid_to%</td></tr>
<tr><td>Public key</td><td>%public_key_algorithm% (%public_key%)</td></tr>
<tr><td>Key usage</td><td>%key_usage%</td></tr>
<tr><td>Basic constraints</td><td>%basic_constraints%</td></tr>
<tr><td>Signature algorithm</td><td>%signature_algorithm_name% (%signature_algorithm_oid%)</td></tr>
<tr><td>Signature algorithm parameters</td><td>%signature_algorithm_parameters%</td></tr>
<tr><td>Issuer unique id</td><td>%issuer_unique_id%</td></tr>
<tr><td>Subject unique id</td><td>%subject_unique_id%</td></tr>
<tr><td>MD5 fingerprint</td><td><pre>%md5_fingerprints%</pre></td></tr>
<tr><td>SHA1 fingerprint</td><td><pre>%sha1_fingerprints%</pre></td></tr>
<tr><td>Signature</td><td><pre>%signature%</pre></td></tr>
<tr><td>TBS certificate</td><td><pre>%tbs_certificate%</pre></td></tr>
<tr><td>Encoded certificate</td><td><pre>%encoded_certificate%</pre></td></tr>
</table>
