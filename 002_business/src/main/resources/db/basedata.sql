create table if not exists t_bd_expitemreldept (fexpitemid bigint, frelorgid bigint);
create table if not exists t_er_expenseitem_U (fdataid bigint, fuseorgid bigint);
