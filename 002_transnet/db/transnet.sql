-- Messages that the database transport (ref:database:db) writes to files, with one sample row.
create table messages (
  msg_id varchar2(200) primary key,
  content clob,
  status varchar2(10) default 'NEW' not null,
  description varchar2(1000),
  changed date
);

insert into messages (msg_id, content) values ('order-0001.xml', '<order id="0001"><item>Zażółć gęślą jaźń</item></order>');
